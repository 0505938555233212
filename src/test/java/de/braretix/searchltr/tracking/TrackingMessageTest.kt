/*
 * Tests how tracking messages are taken in. In the first test, raw JSON strings go to the tracking
 * topic on a real Kafka broker and the listener stores them, so the test polls the repository. In
 * the second, messages are passed directly to TrackingMessageService.handleTrackingMessage to
 * check which searches are dropped. The third tests the deserializer on its own.
 */
package de.braretix.searchltr.tracking

import de.braretix.searchltr.awaitUntil
import de.braretix.searchltr.persistence.SearchResultRepository
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TrackingMessageTest @Autowired constructor(
    private val repository: SearchResultRepository,
    private val trackingMessageService: TrackingMessageService,
    @Value("\${kafka.bootstrapServers}") private val bootstrapServers: String
) {
    private val features = mapOf("documentRecency" to 0.5f, "queryMatchName" to 1.0f)

    /**
     * Builds a search message with offset 0 and one result by default; numberOfResults always
     * equals the size of the result list.
     */
    private fun searchMessage(queryId: UUID, timestamp: Instant = Instant.now(), action: String = "USER_PERFORM_SEARCH",
                              results: List<TrackingMessageSearchResult> = listOf(TrackingMessageSearchResult("a", features))) =
        TrackingMessage(action, queryId, timestamp, "query", "ALL", "GLOBAL", null, 0, results.size,
            listOf("USER"), results, null)

    @Test
    fun `search and click messages on Kafka are stored, a record that does not deserialize is skipped`() {
        val queryId = UUID.randomUUID()
        // Three results whose documentRecency halves from one to the next.
        val results = """[{"id":"a","features":{"documentRecency":0.5}},{"id":"b","features":{"documentRecency":0.25}},""" +
                """{"id":"c","features":{"documentRecency":0.125}}]"""
        // The broken record and the click with an unknown field both fail to deserialise; the
        // batch must still store the search and then the click on b.
        val messages = listOf(
            """{"broken json""",
            """{"action":"USER_OPEN_RESULT","searchTrackingId":"$queryId","timestamp":"${Instant.now()}","unknown":1}""",
            """{"action":"USER_PERFORM_SEARCH","searchTrackingId":"$queryId","timestamp":"${Instant.now()}",""" +
                    """"query":" Hello   WORLD","typeFilter":"ALL","searchContext":"GLOBAL","offset":5,""" +
                    """"numberOfResults":3,"userRoles":["USER"],"results":$results}""",
            """{"action":"USER_OPEN_RESULT","searchTrackingId":"$queryId","timestamp":"${Instant.now()}","searchResultId":"b"}"""
        )
        // Closing the producer through use waits for the sends in progress, so all four records
        // are sent before polling starts.
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to bootstrapServers), StringSerializer(), StringSerializer())
            .use { producer -> messages.forEach { producer.send(ProducerRecord("just.search.ltr.tracking", it)) } }

        // Polls until the click is recorded, which happens only after the search rows exist.
        awaitUntil { repository.findByQueryIds(listOf(queryId)).any { it.clicked } }
        val rows = repository.findByQueryIds(listOf(queryId))
        assertEquals(listOf("a", "b", "c"), rows.map { it.resultId })
        // Each result's position is the offset 5 plus its index.
        assertEquals(listOf(5, 6, 7), rows.map { it.resultPosition })
        assertEquals(listOf(false, true, false), rows.map { it.clicked })
        // The query is lowercased and runs of spaces collapse to one, while the leading space
        // stays: " Hello   WORLD" becomes " hello world".
        assertEquals(" hello world", rows[0].query)
        assertEquals(mapOf("documentRecency" to 0.25f), rows[1].features)
    }

    @Test
    fun `too old, unknown, result-less and feature-less search messages are skipped`() {
        val queryIds = List(5) { UUID.randomUUID() }
        // 366 days old, an unknown action, no results, a result without features, and 364 days
        // old: only the last is stored.
        trackingMessageService.handleTrackingMessage(searchMessage(queryIds[0], Instant.now().minus(Duration.ofDays(366))))
        trackingMessageService.handleTrackingMessage(searchMessage(queryIds[1], action = "USER_HOVER_RESULT"))
        trackingMessageService.handleTrackingMessage(searchMessage(queryIds[2], results = emptyList()))
        trackingMessageService.handleTrackingMessage(
            searchMessage(queryIds[3], results = listOf(TrackingMessageSearchResult("a", emptyMap()))))
        trackingMessageService.handleTrackingMessage(searchMessage(queryIds[4], Instant.now().minus(Duration.ofDays(364))))

        assertEquals(listOf(queryIds[4]), repository.findByQueryIds(queryIds).map { it.queryId })
    }

    @Test
    fun `the deserializer reads epoch millis and refuses unknown fields`() {
        val deserializer = TrackingMessageDeserializer()
        // The timestamp is given as epoch milliseconds, and the JSON is left open so that both
        // cases can close it differently.
        val json = """{"action":"USER_OPEN_RESULT","searchTrackingId":"${UUID.randomUUID()}","timestamp":1700000000123"""
        assertEquals(Instant.ofEpochMilli(1700000000123), deserializer.deserialize("topic", "$json}".toByteArray()).timestamp)

        // An unknown field makes deserialisation throw IllegalArgumentException instead of
        // ignoring the field.
        val error = assertThrows<IllegalArgumentException> {
            deserializer.deserialize("topic", """$json,"unknown":1}""".toByteArray())
        }
        assertTrue(error.message!!.startsWith("Failed to deserialize"))
    }
}
