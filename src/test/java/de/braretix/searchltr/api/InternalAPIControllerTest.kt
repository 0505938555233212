/*
 * Integration tests of the internal HTTP API for training, reset and updating the upcoming feature
 * store. Searches are written straight into the repository, a training is started with a POST to
 * /internal/train and awaited by polling TrainingService.isTraining, and the results are read back
 * from the database, from the sample and model files under outputPath and from every Solr's model
 * store. Before each test the properties must agree with ZooKeeper on the upcoming store name,
 * because reset and updateUpcoming switch that name and the next test must see it settled. All
 * tests share the same database, Solr cores and ZooKeeper nodes.
 */
package de.braretix.searchltr.api

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.searchltr.MODEL_NAME_PATH
import de.braretix.searchltr.UPCOMING_FEATURES_STORE_NAME_PATH
import de.braretix.searchltr.awaitUntil
import de.braretix.searchltr.config.SearchLTRConfigProperties
import de.braretix.searchltr.config.ZookeeperService
import de.braretix.searchltr.persistence.DBSearchResult
import de.braretix.searchltr.persistence.SearchResultRepository
import de.braretix.searchltr.solr.Solrs
import de.braretix.searchltr.training.TrainingService
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class InternalAPIControllerTest @Autowired constructor(
    private val rest: TestRestTemplate,
    private val controller: InternalAPIController,
    private val trainingService: TrainingService,
    private val repository: SearchResultRepository,
    private val solrs: Solrs,
    private val zookeeperService: ZookeeperService,
    private val properties: SearchLTRConfigProperties,
    @Value("\${search-ltr.training.outputPath}") private val outputPath: String
) {
    private val mapper = ObjectMapper()

    /**
     * Posts with no body and parses the JSON answer.
     */
    private fun post(route: String): JsonNode = mapper.readTree(rest.postForObject("/internal/$route", null, String::class.java))

    /**
     * May be null, for example when no name is stored.
     */
    private fun upcomingStoreName() = zookeeperService.getZookeeperString(UPCOMING_FEATURES_STORE_NAME_PATH)

    /**
     * Maps each model's name to its JSON node from a Solr's model store; if two models had the
     * same name, the last one would win.
     */
    private fun models(solrUrl: String): Map<String, JsonNode> =
        mapper.readTree(rest.getForObject("$solrUrl/schema/model-store", String::class.java))
            .path("models").associateBy { it.path("name").asText() }

    /** Stores a search two hours old with [size] results [idPrefix]0, 1, …; only [clicked] ones have a queryMatchName. */
    private fun saveSearch(size: Int, vararg clicked: Int, idPrefix: String = "r"): UUID {
        val queryId = UUID.randomUUID()
        val searchTime = Instant.now().minus(Duration.ofHours(2))
        repository.saveAllAndFlush((0 until size).map {
            // Example for size 3: documentRecency is 0.1, 0.2 and 0.3 (float), and only clicked
            // indices also get queryMatchName 1.
            val features = mapOf("documentRecency" to 0.1f * (it + 1)) +
                if (it in clicked) mapOf("queryMatchName" to 1f) else mapOf()
            DBSearchResult(queryId, "$idPrefix$it", searchTime, "query", "ALL", "GLOBAL", null, size, listOf("USER"), it,
                it in clicked, features, null, false, searchTime, searchTime)
        })
        return queryId
    }

    /** Starts a training; model names have a resolution of one second, so never two in the same second. */
    private fun startTraining(): JsonNode {
        Thread.sleep(1000)
        // The JSON answer carries at least a successful flag.
        return post("train")
    }

    private fun trainAndWait() {
        startTraining()
        // The training runs in the background, so the test polls until it has finished.
        awaitUntil { !trainingService.isTraining() }
    }

    @BeforeEach
    fun waitForConfig() {
        // Waits until the properties have caught up with the upcoming store name in ZooKeeper,
        // which an earlier test may just have changed.
        awaitUntil { properties.upcomingFeaturesStoreName == upcomingStoreName() }
    }

    @Test
    fun `train derives relevances from clicks and uploads a linear model to every Solr`() {
        // Five results with r1 clicked, and a second search with two results and no click.
        val clickedQuery = saveSearch(5, 1)
        val unclickedQuery = saveSearch(2)

        // While that training runs, a second start must be refused with the message below, and
        // reset must report failure.
        assertTrue(startTraining().path("successful").asBoolean())
        assertEquals("Training is already in progress", controller.train().message)
        assertFalse(controller.reset().successful)
        awaitUntil { !trainingService.isTraining() }

        // Results after the last click beyond the first three are dropped, the clicked one has position + 1
        val rows = repository.findByQueryIds(listOf(clickedQuery, unclickedQuery))
        // With the only click at index 1, the cut keeps r0 to r2 and drops r3 and r4; the search
        // without a click keeps both its rows.
        assertEquals(listOf("r0", "r1", "r2", "r0", "r1").sorted(), rows.map { it.resultId }.sorted())
        assertTrue(rows.all { it.processed })
        // The clicked r1 at position 1 gets relevance 1 + 1 = 2, and the others get 0.
        assertEquals(listOf(0f, 2f, 0f), rows.filter { it.queryId == clickedQuery }.map { it.relevance })
        assertTrue(rows.filter { it.queryId == unclickedQuery }.all { it.relevance == 0f })

        val samples = File("$outputPath/trainingSamples.txt").readLines()
        // A pair gives the feature differences of its two results: r1 minus r0 is 0.2 − 0.1 = 0.1
        // for documentRecency and 1 − 0 = 1 for queryMatchName, labelled +1, and the reversed pair
        // gives the negated values, labelled -1.
        assertTrue("+1 1:0.1 2:1 # qid=$clickedQuery r1=r1 r2=r0" in samples, samples.toString())
        assertTrue("-1 1:-0.1 2:-1 # qid=$clickedQuery r1=r0 r2=r1" in samples)
        // A search without clicks has only equal relevances, so it yields no pairs.
        assertTrue(samples.none { it.contains("qid=$unclickedQuery") })

        val modelName = zookeeperService.getZookeeperString(MODEL_NAME_PATH)!!
        val featureNames = solrs.leaderSolrClient.ltrFeatureDefinitions(upcomingStoreName()!!).map { it.name }
        // The weights follow the line that reads "w", one per line in store order; zero weights
        // are dropped, and the rest are rounded half up to six places, as Solr receives them.
        val trainedWeights = File("$outputPath/trainingModel.txt").readLines().dropWhile { it != "w" }.drop(1)
            .mapIndexed { index, line -> featureNames[index] to line.trim().toDouble() }
            .filter { it.second != 0.0 }
            .associate { it.first to BigDecimal(it.second).setScale(6, RoundingMode.HALF_UP).toDouble() }
        assertTrue(trainedWeights.isNotEmpty())
        for (client in solrs.allSolrClients) {
            val model = models(client.commonCoreUrl)[modelName]!!
            assertEquals(upcomingStoreName(), model.path("store").asText())
            assertEquals("org.apache.solr.ltr.model.LinearModel", model.path("class").asText())
            // The model lists exactly the features with a non-zero weight, in store order.
            assertEquals(trainedWeights.keys.toList(), model.path("features").map { it.path("name").asText() })
            assertEquals(trainedWeights, model.path("params").path("weights").fields().asSequence()
                .associate { it.key to it.value.asDouble() })
        }

        // A second training replaces the model, also with results whose ids hold a ':'
        awaitUntil { properties.modelName == modelName }
        // Ids event:0 and event:1; event:1 is clicked.
        saveSearch(2, 1, idPrefix = "event:")
        trainAndWait()
        val secondModelName = zookeeperService.getZookeeperString(MODEL_NAME_PATH)!!
        assertNotEquals(modelName, secondModelName)
        for (client in solrs.allSolrClients) {
            // Each Solr keeps only the new model, so the first model is gone.
            assertEquals(setOf(secondModelName), models(client.commonCoreUrl).keys)
        }
    }

    @Test
    fun `reset deletes all stores, models and names, then makes a fresh store to train on`() {
        val result = post("reset")
        assertEquals("Reset successfully.", result.path("message").asText())

        // Reset creates one fresh store, and ZooKeeper then holds no model name.
        val freshStore = upcomingStoreName()!!
        assertNull(zookeeperService.getZookeeperString(MODEL_NAME_PATH))
        for (client in solrs.allSolrClients) {
            assertEquals(listOf(freshStore), client.getAllLTRFeatureStores())
            assertEquals(emptyList<String>(), client.getAllLTRModels())
        }

        // Three results with r2 clicked, so that the new training has a pair to learn from.
        saveSearch(3, 2)
        // Trains only once the properties know the fresh store, and the new model must refer to
        // that store.
        awaitUntil { properties.upcomingFeaturesStoreName == freshStore }
        trainAndWait()
        val modelName = zookeeperService.getZookeeperString(MODEL_NAME_PATH)!!
        assertEquals(freshStore, models(solrs.leaderSolrClient.commonCoreUrl)[modelName]!!.path("store").asText())
    }

    @Test
    fun `updateUpcoming makes a new store when Toro's entity types change`() {
        // The Toro configuration is read from this file, relative to the working directory; the
        // finally block puts the old text back even when an assertion fails.
        val toroConfig = File("run/toro-config.json")
        val original = toroConfig.readText()
        val storeBefore = upcomingStoreName()
        // The timestamp makes the entity type unique, so the set of types always differs from the
        // one before.
        val entityType = "TYPE${System.currentTimeMillis()}"
        try {
            toroConfig.writeText("""{"entityTypes": ["$entityType"]}""")
            assertTrue(post("updateUpcoming").path("successful").asBoolean())

            val newStore = upcomingStoreName()!!
            assertNotEquals(storeBefore, newStore)
            for (client in solrs.allSolrClients) {
                // With a single entity type, the last feature of the new store is the feature for
                // that type.
                assertEquals("isEntity_$entityType", client.ltrFeatureDefinitions(newStore).last().name)
            }
        } finally {
            toroConfig.writeText(original)
        }
    }
}
