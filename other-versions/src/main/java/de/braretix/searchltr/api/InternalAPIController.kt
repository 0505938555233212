/*
 * Exposes three POST endpoints under /internal that start training, wipe the LTR configuration, or
 * refresh the upcoming feature store. Each endpoint passes its work to withResult, which turns any
 * Exception into a result with false and the exception message instead of an error response. Reset
 * refuses to run while training is in progress. It then clears the Zookeeper nodes, deletes the
 * Solr models and features, and finally rebuilds the upcoming feature store.
 */
package de.braretix.searchltr.api

import de.braretix.searchltr.api.model.LearnToRankTriggerResult
import de.braretix.searchltr.config.ZookeeperService
import de.braretix.searchltr.solr.Solrs
import de.braretix.searchltr.training.TrainingService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * REST API for operations for internal use only
 */
@RestController
@RequestMapping("/internal")
class InternalAPIController(
    private val trainingService: TrainingService,
    private val zookeeperService: ZookeeperService,
    private val solrs: Solrs
) {

    @PostMapping("train")
    fun train(): LearnToRankTriggerResult {
        return withResult("Training triggered successfully.") {
            trainingService.train()
        }
    }

    @PostMapping("reset")
    fun reset(): LearnToRankTriggerResult {
        return withResult("Reset successfully.") {
            // The check runs inside withResult, so this IllegalStateException comes back as a
            // failed result carrying this message.
            if (trainingService.isTraining()) {
                throw IllegalStateException("Cannot reset because training is currently in progress.")
            }
            LOG.info("Received reset request: start deleting LTR feature stores and models from Solr and Zookeeper.")
            zookeeperService.resetConfig()
            solrs.deleteAllLTRModelsAndFeatures()
            LOG.info("Successfully finished deleting LTR feature stores and models from Solr and Zookeeper.")

            // This is reached only if both deletions returned normally, so a failed deletion
            // leaves the upcoming store not rebuilt.
            solrs.updateUpcomingFeatureStore()
        }
    }

    @PostMapping("updateUpcoming")
    fun updateUpcoming(): LearnToRankTriggerResult {
        return withResult("Upcoming features updated.") {
            LOG.info("Received request to update upcoming feature store")
            solrs.updateUpcomingFeatureStore()
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(InternalAPIController::class.java)

        /**
         * The success result is built only after action returns normally; any Exception yields
         * false with its message, or an empty string when the message is null.
         */
        private fun withResult(successMessage: String, action: () -> Unit): LearnToRankTriggerResult {
            return try {
                action()
                LearnToRankTriggerResult(true, successMessage)
            } catch (e: Exception) {
                LearnToRankTriggerResult(false, e.message ?: "")
            }
        }
    }
}
