/*
 * Integration tests of what the application does at start-up and of its Solr health report, run
 * against Kafka on localhost:9092 and the Solr, ZooKeeper and database that the Spring context
 * connects to. Before any context starts, the companion makes sure the old topic exists, and the
 * class-level DirtiesContext discards any cached context, so a new context starts after that topic
 * is in place. The first test then checks the feature store name in ZooKeeper, the store's layout
 * on every Solr, that a repeated start changes nothing, that the old topic is gone and which
 * dialect resolver is set. The second test checks the actuator health output, and a Solrs built by
 * hand whose replica cannot be reached.
 */
package de.braretix.searchltr

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.searchltr.config.SearchLTRConfigProperties
import de.braretix.searchltr.config.ZookeeperService
import de.braretix.searchltr.persistence.hibernate.OracleFixDialectResolver
import de.braretix.searchltr.solr.SolrHealthIndicator
import de.braretix.searchltr.solr.Solrs
import jakarta.persistence.EntityManagerFactory
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.NewTopic
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.actuate.health.Status
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.test.annotation.DirtiesContext

/** The start-up jobs, against a context started after the old topic was created. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class SearchLTRApplicationTest @Autowired constructor(
    private val solrs: Solrs,
    private val zookeeperService: ZookeeperService,
    private val toroAPI: ToroAPI,
    private val properties: SearchLTRConfigProperties,
    private val rest: TestRestTemplate,
    private val entityManagerFactory: EntityManagerFactory
) {
    companion object {
        /**
         * Start-up is expected to delete this topic, which the first test checks by polling the
         * topic list.
         */
        private const val OLD_TOPIC = "just.search.ltr"

        /**
         * Each call opens its own Admin client, and use closes it after the action, even when the
         * action throws; the action's result is returned.
         */
        private fun <T> withAdmin(action: (Admin) -> T): T =
            Admin.create(mapOf<String, Any>("bootstrap.servers" to "localhost:9092")).use(action)

        @JvmStatic
        @BeforeAll
        fun createOldTopic() {
            // The topic is created only when it is absent, because creating an existing topic
            // makes the future's get throw.
            withAdmin { admin ->
                if (OLD_TOPIC !in admin.listTopics().names().get()) {
                    // Blocks until the broker has created the topic, with one partition and
                    // replication factor 1, so the topic exists before the context starts.
                    admin.createTopics(listOf(NewTopic(OLD_TOPIC, 1, 1))).all().get()
                }
            }
        }
    }

    @Test
    fun `start uploads the feature store to every Solr, keeps its name in ZooKeeper, deletes the old topic and registers the dialect resolver`() {
        // The !! makes the test fail at once if start-up stored no name in ZooKeeper.
        val storeName = zookeeperService.getZookeeperString(UPCOMING_FEATURES_STORE_NAME_PATH)!!
        // The store name must be the fixed prefix followed by exactly twelve digits; a failing
        // assertion reports the actual name.
        assertTrue(storeName.matches(Regex("justSearchFeatures_\\d{12}")), storeName)
        val entityTypes = toroAPI.getLTRFeatureConfiguration().entityTypes
        for (client in solrs.allSolrClients) {
            // Every client, leader and replicas alike, must list the store; the message names the
            // core URL that lacks it.
            assertTrue(storeName in client.getAllLTRFeatureStores(), client.commonCoreUrl)
            val features = ObjectMapper().readTree(
                rest.getForObject("${client.commonCoreUrl}/schema/feature-store/$storeName", String::class.java)
            ).path("features")
            // The store holds 23 fixed features followed by one feature per entity type, so index
            // 0 is documentRecency and index 23 is the feature for the first entity type.
            assertEquals(23 + entityTypes.size, features.size())
            assertEquals("documentRecency", features[0].path("name").asText())
            val entityFeature = features[23]
            assertEquals("isEntity_${entityTypes[0]}", entityFeature.path("name").asText())
            assertEquals("org.apache.solr.ltr.feature.SolrFeature", entityFeature.path("class").asText())
            // The entity feature filters on the type field with the terms query parser, using '|'
            // as separator.
            assertEquals("{!terms separator='|' f=type}${entityTypes[0]}", entityFeature.path("params").path("fq")[0].asText())
        }

        // A second start with the same configuration makes no new store
        awaitUntil { properties.upcomingFeaturesStoreName == storeName }
        val storesBefore = solrs.leaderSolrClient.getAllLTRFeatureStores()
        solrs.initFeatureDefinitions()
        assertEquals(storesBefore, solrs.leaderSolrClient.getAllLTRFeatureStores())
        assertEquals(storeName, zookeeperService.getZookeeperString(UPCOMING_FEATURES_STORE_NAME_PATH))

        // The old topic may disappear only some time after start-up, so it is polled for up to the
        // default 60 seconds.
        awaitUntil { withAdmin { OLD_TOPIC !in it.listTopics().names().get() } }
        assertEquals(OracleFixDialectResolver::class.java.name, entityManagerFactory.properties["hibernate.dialect_resolvers"])
    }

    @Test
    fun `health shows Solr up with leader and replica, and down when a replica does not answer`() {
        // Reads the solr component of the actuator health JSON through the test server's random
        // port.
        val solr = ObjectMapper().readTree(rest.getForObject("/actuator/health", String::class.java))
            .path("components").path("solr")
        assertEquals("UP", solr.path("status").asText())
        assertEquals(solrs.leaderSolrClient.commonCoreUrl, solr.path("details").path("leader").asText())
        // Details name the leader and then the replicas as replica0, replica1 and so on; the test
        // expects allSolrClients[1] to be replica0.
        assertEquals(solrs.allSolrClients[1].commonCoreUrl, solr.path("details").path("replica0").asText())

        // A URL on which the test expects no Solr to answer.
        val stoppedReplica = "http://localhost:1/solr/common"
        // A separate Solrs with the real leader and that replica is built outside the context, and
        // its health is computed directly, so the running application is not changed.
        val withStoppedReplica = Solrs(solrs.leaderSolrClient.commonCoreUrl, listOf(stoppedReplica), toroAPI,
            properties, zookeeperService)
        val health = SolrHealthIndicator(withStoppedReplica).health()
        assertEquals(Status.DOWN, health.status)
        assertEquals(stoppedReplica, health.details["replica0"])
    }
}
