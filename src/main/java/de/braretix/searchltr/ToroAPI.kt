/*
 * Fetches the LTR feature configuration from the internal Toro service over HTTP and maps the JSON
 * reply to LTRFeatureConfiguration. The body is read as a plain string and parsed by a private
 * mapper rather than by the RestTemplate.
 */
package de.braretix.searchltr

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component
import org.springframework.web.client.RestTemplate

@Component
class ToroAPI @Autowired constructor(
        @Value("\${toro.internal.baseUrl}") private val toroInternalUrl: String,
        private val rest: RestTemplate = RestTemplate()) {

    /**
     * The Joda module handles Joda date types, and the Kotlin module lets Jackson fill Kotlin
     * constructors. Unknown properties are ignored, so extra fields in the reply do not fail
     * parsing.
     */
    private val mapper = ObjectMapper().apply {
        registerModule(JodaModule())
        registerModule(KotlinModule.Builder().build())
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    fun getLTRFeatureConfiguration(): LTRFeatureConfiguration {
        val response = rest.getForEntity("$toroInternalUrl/ltr/config", String::class.java)
        // RestTemplate's default handler already throws on 4xx and 5xx. This check also rejects
        // other replies such as 204 or a redirect.
        if (response.statusCode != HttpStatus.OK) throw IllegalStateException("Failed to retrieve LTR configuration: ${response.statusCode}")
        return mapper.readValue(response.body, LTRFeatureConfiguration::class.java)
    }
}
