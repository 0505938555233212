/*
 * JSON reply of the internal endpoints: a success flag and a message under fixed property names.
 */
package de.braretix.searchltr.api.model

import com.fasterxml.jackson.annotation.JsonProperty

class LearnToRankTriggerResult(
    @JsonProperty("successful") val successful: Boolean,
    @JsonProperty("message") val message: String
)
