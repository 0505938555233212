/*
 * Holds one SolrClient for the leader core and one per replica, and applies LTR changes to all of
 * them. Once the application is ready, it keeps retrying with growing pauses to sync the
 * configured LTR features into a timestamped feature store, first migrating store and model names
 * from older Zookeeper nodes. Feature definitions come from ToroAPI; the current store name is
 * read from the config properties, and a new name is written through ZookeeperService only after
 * an upload. Model upload stops at the first failing server, while the delete methods try every
 * server and throw once at the end.
 */
package de.braretix.searchltr.solr

import de.braretix.searchltr.LTRFeatureConfiguration
import de.braretix.searchltr.ToroAPI
import de.braretix.searchltr.config.SearchLTRConfigProperties
import de.braretix.searchltr.config.ZookeeperService
import de.braretix.searchltr.util.nextExponentialBackoff
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Service
class Solrs(
        @Value("\${solr.leaderCommonCoreUrl:http://localhost:8983/solr/common}")
        leaderCommonUrl: String,
        @Value("\${solr.replicaCommonCoreUrls:}")
        replicaSolrUrls: List<String>,
        val toroAPI: ToroAPI,
        val searchLTRConfigProperties: SearchLTRConfigProperties,
        val zookeeperService: ZookeeperService
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(Solrs::class.java)
        private val dateFormatter = DateTimeFormatter.ofPattern("yyMMddHHmmss")
        private const val OLD_UPCOMING_FEATURES_STORE_NAME_PATH = "/just/search/ltr/featureStoreName/justSearchUpcomingFeatureStore"
        private const val OLD_MODEL_NAME_PATH = "/just/search/ltr/modelStoreName/justSearchModel"
        private const val OLD_SEARCH_LTR_NODE = "/just/search/ltr"

        /**
         * Runs the block until it succeeds; after each failure the count rises and
         * nextExponentialBackoff gives the wait. Failures 1 to 99 log and sleep on the calling
         * thread, and the 100th rethrows, so there are at most 100 attempts and 99 sleeps.
         */
        private fun doWithRetryBackOff(runnable: () -> Unit) {
            val maxRetryCount = 100
            var retryCount = 0

            var success = false
            while (!success) {
                try {
                    runnable()
                    success = true
                } catch (e: Exception) {
                    retryCount++
                    val waitFor = nextExponentialBackoff(retryCount)

                    if (retryCount < maxRetryCount) {
                        LOG.warn("Execution failed, retry again in ${waitFor.toSeconds()} seconds. RetryCount = $retryCount", e)
                        Thread.sleep(waitFor.toMillis())
                    } else {
                        LOG.error("Max retry count ($maxRetryCount) reach.", e)
                        throw e
                    }
                }
            }
        }
    }

    val leaderSolrClient: SolrClient
    val allSolrClients: List<SolrClient>

    /**
     * The leader is always first in allSolrClients, which the health indicator relies on for its
     * labels; with no replica URLs the list holds only the leader.
     */
    init {
        LOG.info("Initializing Solr")
        leaderSolrClient = SolrClient(leaderCommonUrl)
        allSolrClients = listOf(leaderSolrClient) + replicaSolrUrls.map { SolrClient(it) }
    }

    @EventListener(ApplicationReadyEvent::class)
    fun initFeatureDefinitions() {
        doWithRetryBackOff {
            LOG.info("Initializing LTR feature definitions to SOLR")
            updateUpcomingFeatureStore()
            LOG.info("LTR feature definitions to SOLR initialized.")
        }
    }

    fun updateUpcomingFeatureStore() {
        LOG.info("Check if LTR upcoming feature definitions already exist")
        // Take over values from the old Zookeeper nodes, then delete the old node.
        var currentUpcomingFeaturesStoreName = searchLTRConfigProperties.upcomingFeaturesStoreName
        // Migration runs only when no name is configured, and the old node is deleted even when
        // neither old value existed.
        if (currentUpcomingFeaturesStoreName == null) {
            LOG.info("Failed to read upcoming feature store name from Zookeeper, look for old values...")
            currentUpcomingFeaturesStoreName = zookeeperService.getZookeeperString(OLD_UPCOMING_FEATURES_STORE_NAME_PATH)
            if (currentUpcomingFeaturesStoreName != null) {
                LOG.info("Old value for upcomingFeaturesStoreName found, store it in Zookeeper.")
                zookeeperService.storeUpcomingFeatureStoreName(currentUpcomingFeaturesStoreName)
            }
            val oldModelName = zookeeperService.getZookeeperString(OLD_MODEL_NAME_PATH)
            if (oldModelName != null) {
                LOG.info("Old value for modelStoreName found, store it in Zookeeper.")
                zookeeperService.storeModelName(oldModelName)
            }
            zookeeperService.deleteNode(OLD_SEARCH_LTR_NODE)
        }

        // The suffix has second resolution (twelve digits from yyMMddHHmmss), so two runs in the
        // same second produce the same name.
        val newUpcomingFeatureStoreName = "justSearchFeatures_${LocalDateTime.now().format(dateFormatter)}"
        val featureStoreWasUpdated = updateLTRFeatureDefinitions(currentUpcomingFeaturesStoreName, newUpcomingFeatureStoreName)

        // The name is stored only after the upload to every server succeeded; when the stores are
        // already current, the old name stays in place.
        if (featureStoreWasUpdated) {
            zookeeperService.storeUpcomingFeatureStoreName(newUpcomingFeatureStoreName)
        }
    }

    fun uploadLTRModel(ltrModel: LTRModel) {
        // Deleting first lets the upload replace an existing model of the same name. The first
        // failing server rethrows, and later servers are not touched.
        allSolrClients.forEach {
            try {
                it.deleteLTRModel(ltrModel.name)
                it.uploadLTRModel(ltrModel)
            } catch (exp: Exception) {
                LOG.error("Failed to upload LTR model to SOLR '${it.commonCoreUrl}'", exp)
                throw exp
            }
        }
    }

    fun deleteLTRModel(model: String) {
        // Every server is tried even after a failure, and one exception covers all of them at the
        // end.
        var successfullyDeleted = true
        allSolrClients.forEach {
            try {
                it.deleteLTRModel(model)
            } catch (exp: Exception) {
                LOG.error("Failed to delete LTR model '$model' from following SOLR server '${it.commonCoreUrl}'", exp)
                successfullyDeleted = false
            }
        }

        if (!successfullyDeleted) {
            throw IllegalStateException("Failed to delete LTR model from all servers.")
        }
    }

    fun deleteAllLTRModelsAndFeatures() {
        var successfullyDeleted = true
        allSolrClients.forEach {
            try {
                it.deleteAllLTRModelsAndFeatures()
            } catch (exp: Exception) {
                LOG.error("Failed to delete all LTR models and features from following SOLR server '${it.commonCoreUrl}'", exp)
                successfullyDeleted = false
            }
        }

        if (!successfullyDeleted) {
            throw IllegalStateException("Failed to delete all LTR models and features from all servers.")
        }
    }

    private fun areFeatureStoresUpToDate(storeName: String?, ltrFeatureConfig: LTRFeatureConfiguration): Boolean {
        // A missing or blank name leaves nothing to compare, so the caller always uploads a fresh
        // store.
        if (storeName.isNullOrBlank()) {
            return false
        }

        val expectedFeatureDefinition = LTRFeatureDefinition.createFeatureDefinitions(storeName, ltrFeatureConfig)
        allSolrClients.forEach {
            try {
                val currentFeatureDefinitions = it.ltrFeatureDefinitions(storeName)
                // This is list equality, so order as well as content must match; one differing or
                // unreachable server is enough to report the stores as stale.
                if (currentFeatureDefinitions != expectedFeatureDefinition) {
                    return false
                }
            } catch (exp: Exception) {
                LOG.error("Failed to check if feature definitions are up to date", exp)
                return false
            }
        }
        return true
    }

    private fun updateLTRFeatureDefinitions(currentStoreName: String?, newStoreName: String): Boolean {
        val ltrFeatureConfiguration = toroAPI.getLTRFeatureConfiguration()

        val upToDate = areFeatureStoresUpToDate(currentStoreName, ltrFeatureConfiguration)
        if (upToDate) {
            LOG.info("Solr LTR features '$currentStoreName' are already up to date. Update will be skipped.")
            return false
        }

        val newFeatureDefinition = LTRFeatureDefinition.createFeatureDefinitions(newStoreName, ltrFeatureConfiguration)
        // Any existing store with the new name is removed first, since a rerun in the same second
        // can reuse it. Exceptions here propagate to the caller, which on startup is the retry
        // loop.
        allSolrClients.forEach {
            it.deleteLTRFeatureDefinitions(newStoreName)
            it.uploadLTRFeatureDefinitions(newFeatureDefinition)
        }

        return true
    }
}
