/*
 * Keeps two LTR settings, the upcoming feature store name and the model name, as UTF-8 strings in
 * persistent Zookeeper nodes through a Curator client. Writes first try to create the node and
 * fall back to setData when it already exists. Reads return null on any failure. resetConfig
 * deletes both nodes and tolerates nodes that are already missing.
 */
package de.braretix.searchltr.config

import com.google.common.base.Charsets
import org.apache.curator.framework.CuratorFramework
import org.apache.zookeeper.CreateMode
import org.apache.zookeeper.KeeperException
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class ZookeeperService(
        private val zookeeperClient: CuratorFramework
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ZookeeperService::class.java)
        private const val UPCOMING_FEATURES_STORE_NAME_PATH = "/just/config/just/search/ltr/upcomingFeaturesStoreName"
        private const val MODEL_NAME_PATH = "/just/config/just/search/ltr/modelName"
    }

    fun storeUpcomingFeatureStoreName(storeName: String) {
        storeInZookeeper(UPCOMING_FEATURES_STORE_NAME_PATH, storeName)
    }

    fun storeModelName(storeName: String) {
        storeInZookeeper(MODEL_NAME_PATH, storeName)
    }

    fun resetConfig() {
        deleteNode(UPCOMING_FEATURES_STORE_NAME_PATH)
        deleteNode(MODEL_NAME_PATH)
    }

    /**
     * guaranteed() asks Curator to keep retrying the delete after connection trouble, and
     * deletingChildrenIfNeeded removes the whole subtree. Only a missing node is swallowed; any
     * other exception propagates to callers such as resetConfig.
     */
    fun deleteNode(node: String) {
        try {
            zookeeperClient.delete().guaranteed().deletingChildrenIfNeeded().forPath(node)
        } catch (e: KeeperException.NoNodeException) {
            LOG.info("Node $node does not exist. Skip deleting node.")
        }

    }

    /**
     * A missing node and a failed read both yield null, so callers cannot tell them apart.
     */
    fun getZookeeperString(path: String): String? {
        return try {
            String(zookeeperClient.data.forPath(path), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    private fun storeInZookeeper(path: String, data: String) {
        // creatingParentsIfNeeded builds the whole parent path chain on the first write.
        val builder = zookeeperClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)

        try {
            builder.forPath(path, data.toByteArray(Charsets.UTF_8))
            LOG.info("Successfully created Zookeeper path: " + path)
        } catch (e: KeeperException.NodeExistsException) {
            try {
                zookeeperClient.setData().forPath(path, data.toByteArray(Charsets.UTF_8))
                LOG.info("Successfully updated Zookeeper path: " + path)
            } catch (e1: Exception) {
                LOG.warn("Failed to update path in Zookeeper: $path ", e1)
                throw e1
            }

        } catch (e: Exception) {
            // Any other create failure is logged and rethrown to the caller.
            LOG.warn("Failed to create path in Zookeeper: $path ", e)
            throw e
        }

    }
}
