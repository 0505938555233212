/*
 * Holds linear-model weights by feature name and hides the raw Double map from JSON. It serializes
 * them as weights with BigDecimals rounded half-up to six places, so 0.12345678 becomes 0.123457.
 */
package de.braretix.searchltr.solr

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.math.BigDecimal
import java.math.RoundingMode

data class LTRLinearModelWeightsParams @JsonCreator constructor(
    @field:JsonIgnore
    val weights: Map<String, Double>,
) {
    @get:JsonProperty("weights")
    val formattedWeights: Map<String, BigDecimal>
        get() =
            weights.mapValues {
                BigDecimal(it.value).setScale(
                    NUMBER_OF_DECIMAL_PLACES, RoundingMode.HALF_UP
                )
            }

    companion object {
        private const val NUMBER_OF_DECIMAL_PLACES = 6
    }
}
