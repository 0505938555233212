/*
 * Trains a linear learning-to-rank model from stored search results and installs it in Solr. A
 * public train call starts a background thread that prunes old results, turns clicks into
 * relevances, and writes pairwise training samples for the upcoming feature store. It then runs an
 * external trainer and reads the resulting weights into a model. Finally it uploads the model,
 * records its name in Zookeeper and removes the previous model. Two fixed files under outputPath
 * are shared between these steps and are overwritten on each run.
 */
package de.braretix.searchltr.training

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.searchltr.Constants
import de.braretix.searchltr.config.SearchLTRConfigProperties
import de.braretix.searchltr.config.ZookeeperService
import de.braretix.searchltr.persistence.DBSearchResult
import de.braretix.searchltr.persistence.SearchResultRepository
import de.braretix.searchltr.solr.LTRLinearModelWeightsParams
import de.braretix.searchltr.solr.LTRModel
import de.braretix.searchltr.solr.LTRModelFeature
import de.braretix.searchltr.solr.Solrs
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service

/**
 * Only one training run at a time is allowed, tracked through trainingThread and isTraining.
 */
@Service
class TrainingService(
        private val searchResultRepository: SearchResultRepository,
        private val searchLTRConfigProperties: SearchLTRConfigProperties,
        private val zookeeperService: ZookeeperService,
        private val solr: Solrs,
        @Value("\${search-ltr.training.outputPath}") private val outputPath: String
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(TrainingService::class.java)
        private val mapper = ObjectMapper()
        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    }

    /**
     * The samples file is written by generateTrainingFile and read by the external trainer, which
     * writes the model file that createSolrLTRModel reads.
     */
    private val trainingSamplesFile = outputPath + "/trainingSamples.txt"
    private val trainingModelFile = outputPath + "/trainingModel.txt"

    /**
     * Holds the most recently started run; null until train is first called.
     */
    private var trainingThread: Thread? = null

    /**
     * Returns at once; the steps run in order on a new thread because each reads what the previous
     * one wrote. Any exception stops the remaining steps and is only logged, so the caller never
     * sees a failure.
     */
    fun train() {
        if (isTraining()) {
            throw IllegalStateException("Training is already in progress")
        }

        trainingThread = thread {
            try {
                val startTime = Instant.now()

                prepareTraining()

                val upcomingFeatureStoreName = searchLTRConfigProperties.upcomingFeaturesStoreName
                        ?: throw IllegalStateException("Failed to train - could not load upcoming feature store name from Zookeeper")

                val featureNames = solr.leaderSolrClient
                        .ltrFeatureDefinitions(upcomingFeatureStoreName)
                        .map { it.name }

                generateTrainingFile(featureNames)

                performTraining()

                val model = createSolrLTRModel(featureNames, upcomingFeatureStoreName)

                uploadSolrLTRModel(model)

                val endTime = Instant.now()

                LOG.info("Successfully trained in ${endTime.toEpochMilli() - startTime.toEpochMilli()} ms")
            } catch (ex: Exception) {
                LOG.error("Error while train new store model. Exception thrown:", ex)
            }
        }
    }

    /**
     * Public, so relevances can also be recalculated without training.
     */
    fun prepareTraining() {
        // Drop search results older than 365 days
        searchResultRepository.deleteBySearchTimeBefore(Instant.now().minusMillis(Constants.MAX_TRACKING_MESSAGE_AGE))

        calculateRelevances()
    }

    /**
     * Uploads the new model first, then switches the stored name, and deletes the old model last,
     * so the recorded name never points to a model missing from Solr. The old name is read before
     * the new one is stored. If the upload throws, nothing is switched or deleted.
     */
    private fun uploadSolrLTRModel(model: LTRModel) {
        LOG.info("Uploading Solr LTR model: ${model.name}")
        LOG.debug(mapper.writeValueAsString(model))

        solr.uploadLTRModel(model)

        val modelNameBeforeUpdate = searchLTRConfigProperties.modelName

        LOG.info("Persisting new trained model name ${model.name} into Zookeeper")

        zookeeperService.storeModelName(model.name)

        if (modelNameBeforeUpdate != null) {
            LOG.info("Deleting old Solr LTR model: $modelNameBeforeUpdate")

            solr.deleteLTRModel(modelNameBeforeUpdate)
        }
    }

    private fun createSolrLTRModel(featureNames: List<String>, upcomingFeatureStoreName: String): LTRModel {
        val timeString = DATE_FORMATTER.format(LocalDateTime.now())
        // The timestamp has one-second resolution, so two models created in the same second would
        // get the same name.
        val solrModelName = "justSearchModel_$timeString"

        LOG.info("Generating Solr LTR model: $solrModelName")

        var i = 0
        var readingWeights = false
        val featureWeights = mutableMapOf<String, Double>()

        // The weights follow the "w" line of the model file, one line per feature in feature order
        File(trainingModelFile).forEachLine { line ->
            if (readingWeights) {
                // Features with a weight of exactly zero are left out of both the feature list and
                // the weights. For example, weights 0.4, 0 and -1.2 for features a, b and c keep
                // only a and c. Any line that is not a number throws a NumberFormatException.
                if (line.toDouble() != 0.0) {
                    featureWeights[featureNames[i]] = line.toDouble()
                }

                i++
            } else if (line == "w") {
                readingWeights = true
            }
        }

        val modelFeatures = featureWeights.keys.map { LTRModelFeature(it) }
        val params = LTRLinearModelWeightsParams(featureWeights)

        return LTRModel(upcomingFeatureStoreName, solrModelName, modelFeatures, params)
    }

    private fun performTraining() {
        LOG.info("Generating trained model: $trainingModelFile")

        // The trainer path is relative to the process's working directory, and waitFor blocks this
        // thread until the trainer exits.
        val exitCode = ProcessBuilder("./bin/train", "-q", trainingSamplesFile, trainingModelFile)
                .start().waitFor()

        if (exitCode != 0) {
            throw IOException("Training failed with exit code $exitCode.")
        }
    }

    private fun generateTrainingFile(featureNames: List<String>) {
        LOG.info("Generating training file: $trainingSamplesFile")

        val folder = File(outputPath)

        folder.mkdirs()

        // mkdirs returns false when the folder already exists, so the folder's existence is
        // checked instead of that result.
        if (!folder.exists() || !folder.isDirectory) {
            throw IOException("Could not create training directory.")
        }

        File(trainingSamplesFile).printWriter().use { out ->
            writeTrainingSamples(out, featureNames)
        }
    }

    private fun writeTrainingSamples(out: PrintWriter, featureNames: List<String>) {
        // Sorting by queryId keeps each query's rows contiguous across pages. Rows for one query
        // that span a page boundary are still collected together because currentQueryId and
        // queryResults carry over between pages.
        var page = PageRequest.of(0, 1000, Sort.by("queryId", "resultPosition"))

        var processedSearchResults: Page<DBSearchResult>
        var queryResults: MutableList<DBSearchResult> = mutableListOf()
        var currentQueryId: UUID? = null

        do {
            processedSearchResults = searchResultRepository.findByProcessedTrueAndRelevanceNotNull(page)

            for (searchResult in processedSearchResults) {
                if (currentQueryId != searchResult.queryId) {
                    // On the first row the list is still empty, and the call returns without
                    // writing anything.
                    writeTrainingSamplesByQueryId(out, queryResults, featureNames)

                    currentQueryId = searchResult.queryId
                    queryResults = mutableListOf(searchResult)
                } else {
                    queryResults.add(searchResult)
                }
            }

            page = page.next()
        } while (processedSearchResults.hasNext())

        // Writes the last query's group, which the loop only collects and never writes itself.
        writeTrainingSamplesByQueryId(out, queryResults, featureNames)
    }

    /**
     * Compares every pair of results within a query. Each pair with different relevance produces
     * two mirrored lines: "+1" with the more relevant result first, and "-1" with the order
     * reversed. For example, relevances 3 and 0 yield a "+1" line with features r1 minus r2, and a
     * "-1" line with features r2 minus r1. Pairs with equal relevance produce nothing.
     */
    private fun writeTrainingSamplesByQueryId(out: PrintWriter, results: MutableList<DBSearchResult>,
                                              featureNames: List<String>) {
        if (results.isEmpty()) {
            return
        }

        for (r1 in results.indices) {
            for (r2 in r1 + 1 until results.size) {
                val result1 = results[r1]
                val result2 = results[r2]

                if (result1.relevance!! > result2.relevance!!) {
                    writeTrainingSample(out, "+1", result1, result2, featureNames)
                    writeTrainingSample(out, "-1", result2, result1, featureNames)
                } else if (result1.relevance!! < result2.relevance!!) {
                    writeTrainingSample(out, "+1", result2, result1, featureNames)
                    writeTrainingSample(out, "-1", result1, result2, featureNames)
                }
            }
        }
    }

    /**
     * Each feature is numbered by its 1-based position in featureNames and given the difference
     * result1 minus result2. A feature missing from one side counts as 0, and zero differences are
     * omitted. For example, a first feature at 0.75 and 0.25 gives " 1:0.5". If every difference
     * is zero, no line is written.
     */
    private fun writeTrainingSample(out: PrintWriter, sign: String, result1: DBSearchResult, result2: DBSearchResult,
                                    featureNames: List<String>) {
        // The English locale with '.' keeps decimal output independent of the default locale. The
        // pattern allows up to eight fraction digits.
        val otherSymbols = DecimalFormatSymbols(Locale.ENGLISH)
        otherSymbols.decimalSeparator = '.'
        otherSymbols.groupingSeparator = ','

        val decimalFormat = DecimalFormat("#.########", otherSymbols)

        var featuresString = ""

        for ((index, name) in featureNames.withIndex()) {
            if (result1.features.containsKey(name) || result2.features.containsKey(name)) {
                val f1 = result1.features[name] ?: 0.0f
                val f2 = result2.features[name] ?: 0.0f

                if (f1 - f2 != 0.0f) {
                    featuresString += " ${index + 1}:${decimalFormat.format(f1 - f2)}"
                }
            }
        }

        if (featuresString != "") {
            // liblinear would take a ':' after the '#' for a feature, so the ids' colons are written as %3A
            out.println("$sign$featuresString # qid=${result1.queryId} r1=${result1.resultId.replace(":", "%3A")} " +
                    "r2=${result2.resultId.replace(":", "%3A")}")
        }
    }

    private fun calculateRelevances() {
        LOG.info("Calculate and update document relevances in database")

        // Only results older than one hour are processed
        val minAgeTimestamp = Instant.now().minusSeconds(Constants.MIN_AGE_IN_SECONDS)

        var unprocessedQueryIds: Page<UUID>

        do {
            // Always requests the first page. Each round either marks a fetched query's results
            // processed or deletes them, and the next request relies on those rows no longer
            // counting as unprocessed.
            val pageable = Pageable.ofSize(100)
            unprocessedQueryIds = searchResultRepository.findUnprocessedQueryId(minAgeTimestamp, pageable)

            if (unprocessedQueryIds.hasContent()) {
                val unprocessedResults = searchResultRepository.findByQueryIds(unprocessedQueryIds)
                val unprocessedResultsByQueryId = unprocessedResults.groupBy { it.queryId }

                for (queryResults in unprocessedResultsByQueryId.values) {
                    calculateRelevancesForQuery(queryResults)
                }
            }
        } while (unprocessedQueryIds.hasNext())
    }

    private fun calculateRelevancesForQuery(queryResults: List<DBSearchResult>) {
        if (queryResults.isEmpty()) {
            return
        }

        val relevances = calculateRelativeRelevances(queryResults)

        updateSearchResultsRelevanceAndProcessed(queryResults, relevances)
    }

    /**
     * Returns an empty map for a single result. The caller then deletes that result, because it
     * has no relevance entry.
     */
    private fun calculateRelativeRelevances(results: List<DBSearchResult>): Map<String, Float> {
        if (results.size < 2) {
            LOG.debug("Skip calculating relevances for query ${results[0].queryId}, " +
                    "not enough comparable documents (${results.size}), calculating relative relevances not possible")

            return emptyMap()
        }

        var lastClickedResult = -1

        val iterator = results.listIterator(results.size)

        while (iterator.hasPrevious()) {
            val result = iterator.previous()

            if (result.clicked) {
                // After previous(), nextIndex() is the index of the element just returned, which
                // here is the last clicked result.
                lastClickedResult = iterator.nextIndex()
                break
            }
        }

        val assumedMinNumberViewed = min(3, results.size)
        // At least the first three results are assumed to have been seen, extended up to the last
        // click. For example, with 10 results and clicks at indexes 1 and 5, the first 6 results
        // get relevances and the other 4 are deleted later. With no clicks, lastClickedResult
        // stays -1 and 3 results are kept.
        val numberOfComparableResults = max(assumedMinNumberViewed, lastClickedResult + 1)
        val comparableResults = results.subList(0, numberOfComparableResults)

        LOG.debug("Calculating relevances from clicks for ${comparableResults.size} results of query ${results[0].queryId}")

        return comparableResults.associate {
            // A clicked result scores 1 plus its resultPosition, so a click at a higher position
            // scores higher. An unclicked result that was seen scores 0.
            it.resultId to if (it.clicked) 1F + it.resultPosition else 0F
        }
    }

    /**
     * Results with a relevance are marked processed and saved. Results outside the comparable
     * range are deleted rather than kept unprocessed, so they are never picked up again.
     */
    private fun updateSearchResultsRelevanceAndProcessed(queryResults: List<DBSearchResult>,
                                                         relevances: Map<String, Float>) {
        val relevantResults = ArrayList<DBSearchResult>()
        val irrelevantResults = ArrayList<DBSearchResult>()

        queryResults.forEach {
            val calculatedRelevance = relevances[it.resultId]

            if (calculatedRelevance != null) {
                it.processed = true
                it.relevance = calculatedRelevance

                relevantResults.add(it)
            } else {
                irrelevantResults.add(it)
            }
        }

        if (relevantResults.isNotEmpty()) {
            searchResultRepository.saveAllAndFlush(relevantResults)
        }

        if (irrelevantResults.isNotEmpty()) {
            searchResultRepository.deleteAll(irrelevantResults)
        }
    }

    fun isTraining(): Boolean {
        // False if no run was ever started or the last one has finished.
        return trainingThread?.isAlive ?: false
    }
}
