/*
 * Holds the entity type names that Jackson reads from the LTR configuration JSON.
 */
package de.braretix.searchltr

import com.fasterxml.jackson.annotation.JsonCreator

data class LTRFeatureConfiguration @JsonCreator constructor(
    val entityTypes: List<String>
)
