/*
 * Spring Data JPA repository for stored search results. It marks clicks, pages through query IDs
 * that are still unprocessed after a minimum age, loads whole result sets for many queries, pages
 * processed results that carry a relevance, and purges old rows.
 */
package de.braretix.searchltr.persistence

import java.time.Instant
import java.util.UUID

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface SearchResultRepository : JpaRepository<DBSearchResult, DBSearchResultId> {
    /**
     * Bulk JPQL update: it writes straight to the database, so entities already loaded keep their
     * old clicked value, and no row changes when the pair does not match.
     */
    @Modifying
    @Query(
        value = """
        UPDATE DBSearchResult sr
        SET sr.clicked = true
        WHERE sr.queryId = :queryId
        AND sr.resultId = :resultId
        """
    )
    fun setClicked(
        queryId: UUID,
        resultId: String
    )

    /**
     * The strict less-than means a result whose searchTime equals minAgeTimestamp is not yet
     * returned, and ordering by queryId gives paging a fixed order.
     */
    @Query(
        value = """
        SELECT DISTINCT(sr.queryId)
        FROM DBSearchResult sr
        WHERE sr.processed = false
        AND sr.searchTime < :minAgeTimestamp
        ORDER BY sr.queryId
        """
    )
    fun findUnprocessedQueryId(
        minAgeTimestamp: Instant,
        pageable: Pageable
    ): Page<UUID>

    @Deprecated("Use chunked version.", ReplaceWith("findByQueryIds(queryIds)"))
    fun findByQueryIdIn(queryIds: Iterable<UUID>, sort: Sort): List<DBSearchResult>

    /**
     * Splits IDs into lists of at most 1000 and appends each chunk's results in input order, so
     * 2500 IDs run three queries of 1000, 1000 and 500. Rows are sorted within a chunk only, and
     * an empty input runs no query.
     */
    fun findByQueryIds(queryIds: Iterable<UUID>): List<DBSearchResult> = buildList {
        // Query in chunks of at most 1000 IDs
        val queryIdChunks = queryIds.chunked(1000)
        for (queryIdChunk in queryIdChunks) {
            // Order by queryId, then by resultPosition.
            val sort = Sort.by("queryId", "resultPosition")
            val searchResults = findByQueryIdIn(queryIdChunk, sort)
            this.addAll(searchResults)
        }
    }

    fun findByProcessedTrueAndRelevanceNotNull(pageable: Pageable): Page<DBSearchResult>

    /**
     * Bulk delete with an exclusive cutoff, run in its own transaction.
     */
    @Transactional
    @Modifying
    @Query(
        value = """
        DELETE FROM DBSearchResult sr
        WHERE sr.searchTime < :beforeDate
        """
    )
    fun deleteBySearchTimeBefore(
        beforeDate: Instant
    )
}
