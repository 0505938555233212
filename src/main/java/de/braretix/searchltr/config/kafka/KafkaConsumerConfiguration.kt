package de.braretix.searchltr.config.kafka

import de.braretix.searchltr.tracking.TrackingMessage
import de.braretix.searchltr.tracking.TrackingMessageDeserializer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer

/**
 * Kafka consumer configuration for the search tracking topic.
 */
@Configuration
class KafkaConsumerConfiguration(
    @param:Value("\${kafka.bootstrapServers}") private val bootstrapServers: String) {

    /**
     * Batch listener factory for [TrackingMessage]s. A record that does not deserialize reaches the listener with a
     * null value, so that it is skipped there and the records after it are still handled.
     */
    @Bean
    fun trackingMessageListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, TrackingMessage> {
        // With "earliest", a consumer group without a committed offset starts at the oldest
        // retained record instead of only at new ones.
        val config = mapOf<String, Any>(
            ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
            ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest"
        )
        // Keys are plain strings. Wrapping the message deserializer in ErrorHandlingDeserializer
        // keeps a bad record from throwing inside poll.
        val consumerFactory = DefaultKafkaConsumerFactory(config, StringDeserializer(),
            ErrorHandlingDeserializer(TrackingMessageDeserializer()))

        return ConcurrentKafkaListenerContainerFactory<String, TrackingMessage>().apply {
            this.consumerFactory = consumerFactory
            // The listener receives each poll as one list of records.
            isBatchListener = true
        }
    }
}
