/*
 * Turns a map of feature names to Float scores into JSON text for one database column and parses
 * it back, using a Jackson mapper with Kotlin support.
 */
package de.braretix.searchltr.persistence

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter
class MapToStringConverter : AttributeConverter<Map<String, Float>, String> {
    /**
     * Each converter instance builds its own mapper once and reuses it for every conversion.
     */
    private val objectMapper = ObjectMapper().apply {
        registerModule(KotlinModule.Builder().build())
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    override fun convertToDatabaseColumn(attribute: Map<String, Float>): String {
        // For example, mapOf("bm25" to 1.5f) becomes {"bm25":1.5}, and an empty map becomes {}.
        return objectMapper.writeValueAsString(attribute)
    }

    override fun convertToEntityAttribute(dbData: String): Map<String, Float> {
        // Numbers are read back as Float, so precision is cut to Float range; text that is not a
        // JSON object makes Jackson throw.
        return objectMapper.readValue(dbData)
    }
}
