/*
 * When Spring initializes the bean, creates a Kafka admin client for the configured bootstrap
 * servers and lists topics, waiting up to LISTING_TIMEOUT seconds. If any listed name, lowercased,
 * equals TOPIC_TO_CLEANUP, it requests deletion of that topic. Interrupted, execution and timeout
 * failures are only logged, so startup continues.
 */
package de.braretix.searchltr.config.kafka

import org.apache.kafka.clients.admin.KafkaAdminClient
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Deletes the old topic "just.search.ltr" on startup if it still exists.
 */
@Service
class KafkaTopicCleanupService(
    @param:Value("\${kafka.bootstrapServers}") private val bootstrapServers: String)
    : InitializingBean {

    override fun afterPropertiesSet() {
        val config = mapOf<String, String>("bootstrap.servers" to bootstrapServers)

        try {
            // use closes the admin client when the block ends, including when it throws.
            KafkaAdminClient.create(config).use { client ->
                val topicStillExists = client.listTopics().listings()
                    .get(LISTING_TIMEOUT, TimeUnit.SECONDS)
                    .stream()
                    .map { it.name().toLowerCase(Locale.ROOT) }.anyMatch { it == TOPIC_TO_CLEANUP }
                if (topicStillExists) {
                    LOG.info("Will delete the following old topic $TOPIC_TO_CLEANUP")
                    // The futures in the returned result are not awaited, so execution moves on
                    // once the request is issued.
                    client.deleteTopics(listOf(TOPIC_TO_CLEANUP))
                    LOG.info("Topic deleted successfully")
                }
            }
        } catch (e: InterruptedException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: TimeoutException) {
            // Exception types not listed here, such as runtime exceptions, propagate out of
            // afterPropertiesSet.
            LOG.error("Error when trying to delete old topic", e)
        }
    }

    companion object {
        /**
         * Interpreted in seconds by the TimeUnit.SECONDS passed to get.
         */
        private const val LISTING_TIMEOUT = 10L
        private const val TOPIC_TO_CLEANUP = "just.search.ltr"
        private val LOG = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
    }
}
