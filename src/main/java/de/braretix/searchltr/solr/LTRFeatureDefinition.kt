/*
 * Produces the feature definitions that make up a Solr LTR feature store, each serialized as a
 * SolrFeature with a store, a name and query parameters. A fixed set of recency, query-match and
 * field-equality features comes first, followed by one type-equality feature per configured entity
 * type. The Builder appends definitions in call order, so the resulting list keeps that order.
 */
package de.braretix.searchltr.solr

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import de.braretix.searchltr.LTRFeatureConfiguration

data class LTRFeatureDefinition @JsonCreator constructor(
    val store: String,
    val name: String,
    val params: Map<String, Any>,
) {
    companion object {
        /**
         * Escaped so the strings hold the literal placeholder text instead of a Kotlin template;
         * they are left in the parameters for Solr to fill in at request time.
         */
        private const val userIDVariable = "\${userId}"
        private const val userQueryVariable = "\${userQuery}"
        fun createFeatureDefinitions(
            store: String,
            featureConfig: LTRFeatureConfiguration
        ): List<LTRFeatureDefinition> {
            val staticDefinitions = createStaticFeatureDefinitions(store)
            val dynamicDefinitions = createDynamicFeatureDefinitions(store, featureConfig)

            return staticDefinitions + dynamicDefinitions
        }

        private fun createStaticFeatureDefinitions(store: String): List<LTRFeatureDefinition> {
            // recip(x, m, a, b) is a / (m*x + b), with x the age in milliseconds. A document
            // modified just now scores 1, and one about 3.16e10 ms old scores about 1 / (1 + 1) =
            // 0.5.
            return Builder(store)
                .query("documentRecency", "{!func}recip(ms(NOW,modify_date), 3.16e-11, 1, 1)")
                .searchQueryMatchField("queryMatchName", "name")
                .searchQueryMatchField("queryMatchNameSubstring", "name_substring")
                .searchQueryMatchField("queryMatchDescription", "description")
                .searchQueryMatchField("queryMatchTags", "tags")
                .searchQueryMatchField("queryMatchContent", "content")
                .searchQueryMatchField("queryMatchAuthor", "author")
                .searchQueryMatchField("queryMatchComments", "comments")
                .searchQueryMatchField("queryMatchPath", "path")
                .fieldEqual("isInheritMember", "inherit_member_ids", userIDVariable)
                .fieldEqual("isDirectMember", "direct_member_ids", userIDVariable)
                .fieldEqual("isInheritAdmin", "inherit_admin_ids", userIDVariable)
                .fieldEqual("isDirectAdmin", "direct_admin_ids", userIDVariable)
                .fieldEqual("isSubscriber", "subscriber_ids", userIDVariable)
                .fieldEqual("isPerson", "type", "PERSON")
                .fieldEqual("isDriveDocument", "type", "DRIVE_DOCUMENT")
                .fieldEqual("isNewsPost", "type", "POST")
                .fieldEqual("isNewsChannel", "type", "CHANNEL")
                .fieldEqual("isChat", "type", "CHAT")
                .fieldEqual("isMicroblog", "type", "WORKSTREAM")
                .fieldEqual("isWikiContainer", "type", "WIKI_WIKI")
                .fieldEqual("isWikiChapter", "type", "WIKI_CHAPTER")
                .fieldEqual("isWikiArticle", "type", "WIKI_ARTICLE")
                .build()
        }

        /**
         * An empty entityTypes list adds no features. A type listed twice yields two features with
         * the same name.
         */
        private fun createDynamicFeatureDefinitions(
            store: String,
            featureConfig: LTRFeatureConfiguration
        ): List<LTRFeatureDefinition> {
            return Builder(store).apply {
                for (entityType in featureConfig.entityTypes) {
                    fieldEqual("isEntity_$entityType", "type", entityType)
                }
            }.build()
        }
    }

    /**
     * Written to JSON under the key class, which names the Solr feature implementation. Because it
     * is declared in the body, it is left out of the constructor and equals.
     */
    @field:JsonProperty("class")
    val clazz = "org.apache.solr.ltr.feature.SolrFeature"

    /**
     * Builder for [LTRFeatureDefinition]s
     */
    data class Builder(
        val store: String,
        val features: MutableList<LTRFeatureDefinition> = mutableListOf()
    ) {
        fun query(name: String, query: String) = apply {
            features.add(
                LTRFeatureDefinition(
                    store = store,
                    name = name,
                    params = mapOf("q" to query)
                )
            )
        }

        /**
         * Builds a filter with the terms parser, e.g. fieldEqual("isChat", "type", "CHAT") gives
         * fq [{!terms separator='|' f=type}CHAT]. A value containing '|' would match any of its
         * parts.
         */
        fun fieldEqual(name: String, fieldName: String, value: String) = apply {
            features.add(
                LTRFeatureDefinition(
                    store = store,
                    name = name,
                    params = mapOf("fq" to listOf("{!terms separator='|' f=$fieldName}" + value))
                )
            )
        }

        /**
         * Runs edismax against the single field named, using the user's query placeholder as the
         * text.
         */
        fun searchQueryMatchField(name: String, fieldName: String) = query(
            name = name,
            // mm=1  -> At least one query term must match.
            query = "{!edismax mm=1 qf=$fieldName}$userQueryVariable"
        )

        /**
         * Returns a copy, so later builder calls leave an already built list unchanged.
         */
        fun build(): List<LTRFeatureDefinition> = features.toList()
    }
}
