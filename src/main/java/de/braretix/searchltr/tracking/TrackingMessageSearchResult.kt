package de.braretix.searchltr.tracking

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import jakarta.persistence.Id
import java.io.Serializable

/**
 * A search result with an ID and a map of features.
 */
data class TrackingMessageSearchResult @JsonCreator constructor(
    @JsonProperty("id") @Id val id: String,
    @JsonProperty("features") val features: Map<String, Float>
): Serializable
