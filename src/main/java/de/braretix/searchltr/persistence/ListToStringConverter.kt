/*
 * Turns a list of strings into JSON text for one database column and parses it back, using a
 * Jackson mapper with Kotlin support.
 */
package de.braretix.searchltr.persistence

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter
class ListToStringConverter : AttributeConverter<List<String>, String> {
    /**
     * Each converter instance builds its own mapper once and reuses it for every conversion.
     */
    private val objectMapper = ObjectMapper().apply {
        registerModule(KotlinModule.Builder().build())
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    override fun convertToDatabaseColumn(attribute: List<String>): String {
        // For example, listOf("admin", "user") becomes ["admin","user"] and an empty list becomes
        // [].
        return objectMapper.writeValueAsString(attribute)
    }

    override fun convertToEntityAttribute(dbData: String): List<String> {
        // The target type List<String> is taken from the return type; text that is not a JSON
        // array makes Jackson throw.
        return objectMapper.readValue(dbData)
    }
}
