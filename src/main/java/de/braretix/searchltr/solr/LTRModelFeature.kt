package de.braretix.searchltr.solr

/**
 * A feature of an [LTRModel], referring by [name] to a feature of the model's feature store.
 */
data class LTRModelFeature(val name: String)
