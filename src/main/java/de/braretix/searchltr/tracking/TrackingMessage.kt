package de.braretix.searchltr.tracking

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import jakarta.persistence.Id
import java.io.Serializable
import java.time.Instant
import java.util.UUID

/**
 * DTO representing a message for tracking user interactions with search results.
 *
 * The message represents one of several actions. Depending on the [action], only certain fields are populated with
 * meaningful values.
 */
data class TrackingMessage @JsonCreator constructor(
    @JsonProperty("action") val action: String,
    @JsonProperty("searchTrackingId") @Id val searchTrackingId: UUID,
    @JsonProperty("timestamp") val timestamp: Instant,
    @JsonProperty(required = false, value = "query") val query: String?,
    @JsonProperty(required = false, value = "typeFilter") val typeFilter: String?,
    @JsonProperty(required = false, value = "searchContext") val searchContext: String?,
    @JsonProperty(required = false, value = "searchContextId") val searchContextId: String?,
    @JsonProperty(required = false, value = "offset") val offset: Int?,
    @JsonProperty(required = false, value = "numberOfResults") val numberOfResults: Int?,
    @JsonProperty(required = false, value = "userRoles") val userRoles: List<String>?,
    @JsonProperty(required = false, value = "results") val results: List<TrackingMessageSearchResult>?,
    @JsonProperty(required = false, value = "searchResultId") val searchResultId: String?
): Serializable
