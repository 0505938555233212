/*
 * Describes a Solr LTR linear model: its store, name, features and weights, serialized with its
 * implementation class under the key class.
 */
package de.braretix.searchltr.solr

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LTRModel @JsonCreator constructor(
    val store: String,
    val name: String,
    val features: List<LTRModelFeature>,
    val params: LTRLinearModelWeightsParams
) {
    @field:JsonProperty("class")
    val clazz = "org.apache.solr.ltr.model.LinearModel"
}
