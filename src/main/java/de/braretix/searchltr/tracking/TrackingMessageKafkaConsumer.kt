/*
 * Receives whole batches of already deserialized tracking records from the tracking topic. Each
 * record's value is passed to TrackingMessageService one at a time, in batch order.
 */
package de.braretix.searchltr.tracking

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

/**
 * [KafkaListener] which listens on the search tracking topic and hands over polled [ConsumerRecords] to
 * [TrackingMessageService].
 */
@Component
class TrackingMessageKafkaConsumer(private val trackingMessageService: TrackingMessageService) {
    @KafkaListener(id = "just.search.ltr.trackingMessageConsumer",
        containerFactory = "trackingMessageListenerContainerFactory",
        topics = ["just.search.ltr.tracking"])
    fun listen(records: ConsumerRecords<String, TrackingMessage>) {
        for (record in records) {
            // A RuntimeException from one record is logged with the record key and swallowed. The
            // rest of the batch is still processed, and the listener itself never sees the
            // failure.
            try {
                trackingMessageService.handleTrackingMessage(record.value())
            } catch (e: RuntimeException) {
                LOG.error("Failed to process search tracking record with id '" + record.key() + "'.' Skip this record.", e)
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TrackingMessageKafkaConsumer::class.java)
    }
}
