/*
 * Talks to one Solr core over HTTP to manage learning-to-rank data: it reads, uploads and deletes
 * feature stores and models under the core's schema endpoints, and it pings the core. All
 * instances share one Jackson mapper and one RestTemplate held in the companion object; only the
 * base URL differs. Responses are parsed as JSON trees and the needed array is picked out by field
 * name. The bulk delete builds on the list calls and removes models before feature stores.
 */
package de.braretix.searchltr.solr

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.springframework.http.HttpStatus
import org.springframework.web.client.RestTemplate

class SolrClient(val commonCoreUrl: String) {

    /**
     * These are shared by every client. The mapper ignores unknown properties, so extra fields in
     * Solr's JSON do not fail binding.
     */
    companion object {
        val mapper = ObjectMapper()
                .registerModule(JodaModule())
                .registerModule(KotlinModule.Builder().build())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val restTemplate: RestTemplate = RestTemplate()
    }

    fun ltrFeatureDefinitions(storeName: String): List<LTRFeatureDefinition> {
        val response = restTemplate.getForEntity("$commonCoreUrl/schema/feature-store/$storeName", String::class.java)
        val node = mapper.readTree(response.body).path("features")

        // If the response has no "features" field, the missing node maps to an empty list. Each
        // element is written back to text and then bound to LTRFeatureDefinition.
        return node.map {
            mapper.readValue(it.toPrettyString(), LTRFeatureDefinition::class.java)
        }
    }

    fun uploadLTRModel(model: LTRModel) {
        restTemplate.put("$commonCoreUrl/schema/model-store", mapper.writeValueAsString(model))
    }

    fun deleteLTRModel(modelName: String) {
        restTemplate.delete("$commonCoreUrl/schema/model-store/$modelName")
    }

    fun deleteLTRFeatureDefinitions(storeName: String) {
        restTemplate.delete("$commonCoreUrl/schema/feature-store/$storeName")
    }

    fun uploadLTRFeatureDefinitions(featureDefinitions: List<LTRFeatureDefinition>) {
        restTemplate.put("$commonCoreUrl/schema/feature-store", mapper.writeValueAsString(featureDefinitions))
    }

    fun getAllLTRModels(): List<String> {
        val response = restTemplate.getForEntity("$commonCoreUrl/schema/model-store", String::class.java)
        val node = mapper.readTree(response.body).path("models")

        // Each model entry is an object and only its name is kept; an entry without a name yields
        // an empty string.
        return node.map { it.path("name").asText() }
    }

    fun getAllLTRFeatureStores(): List<String> {
        val response = restTemplate.getForEntity("$commonCoreUrl/schema/feature-store", String::class.java)
        val node = mapper.readTree(response.body).path("featureStores")

        return node.map { it.asText() }
    }

    /**
     * Models are deleted first, then feature stores; an exception in either step propagates and
     * stops the rest.
     */
    fun deleteAllLTRModelsAndFeatures() {
        deleteAllLTRModels()
        deleteAllLTRFeatures()
    }

    private fun deleteAllLTRModels() {
        val models = getAllLTRModels()
        models.forEach { model ->
            deleteLTRModel(model)
        }
    }

    private fun deleteAllLTRFeatures() {
        val stores = getAllLTRFeatureStores()
        stores.forEach { store ->
            deleteLTRFeatureDefinitions(store)
        }
    }

    fun ping(): Boolean {
        val response = restTemplate.getForEntity("$commonCoreUrl/admin/ping?wt=json", String::class.java)
        // The core counts as healthy only when the HTTP status is 200 and the JSON status field
        // reads OK; a missing field gives an empty string and so false.
        return response.statusCode == HttpStatus.OK
                && mapper.readTree(response.body).path("status").asText() == "OK"
    }
}
