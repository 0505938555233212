/*
 * Stores one row per result of a search query, keyed by query id plus result id, with the query
 * text, type filter, context, user roles and the result's position, click flag, feature scores,
 * optional relevance and processed flag. The role list and feature map are stored as JSON text in
 * single string columns through the two converters.
 */
package de.braretix.searchltr.persistence

import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.time.Instant
import java.util.UUID
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate

/**
 * IdClass requires DBSearchResultId to declare queryId and resultId with the same names and types
 * as the two Id properties here.
 */
@Entity
@Table(name = "search_result")
@IdClass(DBSearchResultId::class)
data class DBSearchResult(
    @Id
    var queryId: UUID,

    @Id
    var resultId: String,

    var searchTime: Instant,
    var query: String,
    var typeFilter: String,
    var searchContext: String,
    var searchContextId: String?,

    var numberOfResults: Int,

    @Convert(converter = ListToStringConverter::class)
    var userRoles: List<String>,

    var resultPosition: Int,
    var clicked: Boolean = false,

    @Convert(converter = MapToStringConverter::class)
    var features: Map<String, Float>,

    var relevance: Float?,
    var processed: Boolean = false,

    @CreatedDate
    @Column(nullable = false, updatable = false)
    var createdAt: Instant,
    @LastModifiedDate
    @Column(nullable = false)
    var updatedAt: Instant
) : Serializable
