/*
 * Turns raw Kafka record bytes into TrackingMessage objects through one shared Jackson mapper.
 * Both configure and close are empty, so instances hold no state of their own. Any parse error is
 * rethrown as an IllegalArgumentException that keeps the original cause.
 */
package de.braretix.searchltr.tracking

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import java.io.IOException
import org.apache.kafka.common.serialization.Deserializer

/**
 * [Deserializer] for [TrackingMessage] DTOs, based on a [JSON_MAPPER].
 */
class TrackingMessageDeserializer: Deserializer<TrackingMessage> {
    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun deserialize(topic: String, data: ByteArray): TrackingMessage {
        try {
            return JSON_MAPPER.readValue(data, TrackingMessage::class.java)
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to tracking message", e)
        }
    }

    override fun close() {
    }

    companion object {
        /**
         * Shared by every instance. JavaTimeModule lets the Instant field be read, and unknown
         * JSON properties make parsing fail. Numeric timestamps are read as milliseconds rather
         * than nanoseconds.
         */
        private val JSON_MAPPER = ObjectMapper()
            .registerModule(JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
            .configure(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS, false)
    }
}
