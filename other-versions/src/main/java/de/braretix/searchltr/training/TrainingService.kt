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
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Builds a linear ranking model from tracked search results and uploads it to Solr. The work runs
 * on a background thread, and isTraining() reports whether that thread is alive.
 */
@Service
class TrainingService(
    private val searchResultRepository: SearchResultRepository,
    private val searchLTRConfigProperties: SearchLTRConfigProperties,
    private val zookeeperService: ZookeeperService,
    private val solr: Solrs,
    @Value("\${search-ltr.training.outputPath}")
    private val outputPath: String,
) {
    /**
     * For example, outputPath "/data/ltr" gives "/data/ltr/trainingSamples.txt". Each training
     * overwrites both files.
     */
    private val trainingSamplesFile = "$outputPath/trainingSamples.txt"
    private val trainingModelFile = "$outputPath/trainingModel.txt"

    /**
     * Thread running the asynchronous training
     */
    private var trainingThread: Thread? = null

    /**
     * Returns as soon as the thread has started. An exception inside the thread ends only that
     * thread and is not reported to the caller.
     */
    fun train() {
        if (isTraining()) {
            throw IllegalStateException("Training is already in progress")
        }

        trainingThread = thread {
            val startTime = Instant.now()
            // Relevances must exist before samples are written, because writeTrainingSamples reads
            // only processed results that have a relevance.
            prepareTraining()

            val upcomingFeatureStoreName = searchLTRConfigProperties.upcomingFeaturesStoreName
                ?: throw IllegalStateException("Failed to train - could not load upcoming feature store name from Zookeeper")
            // The order of this list fixes the 1-based feature ids in the samples file and the
            // order of weights read back from the model file. Both steps must get the same list.
            val featureNames = solr.leaderSolrClient.ltrFeatureDefinitions(upcomingFeatureStoreName).map { it.name }

            generateTrainingFile(featureNames)
            performTraining()

            createSolrLTRModel(featureNames, upcomingFeatureStoreName).also {
                uploadSolrLTRModel(it)
            }

            val endTime = Instant.now()
            LOG.info("Successfully trained in ${endTime.toEpochMilli() - startTime.toEpochMilli()} ms")
        }
    }

    fun prepareTraining() {
        // delete all results which are older than a year
        val instant = Instant.now().minusMillis(Constants.MAX_TRACKING_MESSAGE_AGE)
        searchResultRepository.deleteBySearchTimeBefore(instant)
        calculateRelevances()
    }

    /**
     * The old model is deleted only after the new one is uploaded and its name is stored. The
     * previous name is read before the store. On the first training it is null, and nothing is
     * deleted.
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

    private fun createSolrLTRModel(
        featureNames: List<String>,
        upcomingFeatureStoreName: String
    ): LTRModel {
        // A 14-digit local timestamp to the second, so two trainings within the same second would
        // get the same model name.
        val timeString = DATE_FORMATTER.format(LocalDateTime.now())
        val solrModelName = "justSearchModel_$timeString"

        LOG.info("Generating Solr LTR model: $solrModelName")

        // Weight lines follow the line "w", one per feature in featureNames order. Zero weights
        // are dropped, but i still advances so later weights keep their feature. For example,
        // weights 0.5, 0, -0.2 for a, b, c give {a=0.5, c=-0.2}.
        var i = 0
        var readingWeights = false
        val featureWeights = linkedMapOf<String, Double>()
        File(trainingModelFile).forEachLine {
            if (readingWeights) {
                if (it.toDouble() != 0.0) {
                    featureWeights[featureNames[i]] = it.toDouble()
                }
                i++
            } else if (it == "w") {
                readingWeights = true
            }
        }

        val modelFeatures = featureWeights.keys.map { LTRModelFeature(it) }
        val params = LTRLinearModelWeightsParams(featureWeights)

        return LTRModel(upcomingFeatureStoreName, solrModelName, modelFeatures, params)
    }

    private fun performTraining() {
        LOG.info("Generating trained model: $trainingModelFile")
        // Runs the trainer relative to the working directory. waitFor blocks this thread until the
        // trainer exits. A non-zero exit code stops training before any model is built.
        val exitCode = ProcessBuilder("./bin/train", "-q", trainingSamplesFile, trainingModelFile).start()
            .waitFor()
        if (exitCode != 0) {
            throw IOException("Training failed with exit code $exitCode.")
        }
    }

    private fun generateTrainingFile(featureNames: List<String>) {
        LOG.info("Generating training file: $trainingSamplesFile")

        val trainingFolder = File(outputPath)
        // mkdirs returns false when the directory already exists, so success is checked with
        // exists/isDirectory instead.
        trainingFolder.mkdirs()

        if (!trainingFolder.exists() || !trainingFolder.isDirectory) {
            throw IOException("Could not create training directory.")
        }

        // use closes the writer even when writing samples throws.
        PrintWriter(File(trainingSamplesFile).bufferedWriter()).use { out ->
            writeTrainingSamples(out, featureNames)
        }
    }

    /**
     * Write all search results which are rated with relevance into the training file. The
     * precondition is that the relevances are already calculated.
     *
     * After sorting, all write records will be grouped by their query ids. Then for each possible
     * pair of the query id, the trainingsamples(positive +1, negative -1) are written into the
     * training file.
     *
     * Note that only the features are written, which are in [featureNames] to preserve the same
     * sequence of the features for the upcoming LTR model.
     */
    private fun writeTrainingSamples(
        out: PrintWriter,
        featureNames: List<String>
    ) {
        // Sorting by queryId, then resultPosition, keeps each query's results contiguous across
        // pages of 1000. The grouping below relies on this, carrying a group over a page boundary.
        var page: Pageable = PageRequest.of(0, 1000, Sort.by("queryId", "resultPosition"))

        var queryResults = mutableListOf<DBSearchResult>()
        var currentQueryId: String? = null
        do {
            // get all search results which are rated with relevances, sorted by queryId
            // and result position
            val relevantResults = searchResultRepository.findByProcessedTrueAndRelevanceNotNull(page)
            for (searchResult in relevantResults) {
                // On the first result, queryResults is still empty and the call returns without
                // writing.
                if (currentQueryId != searchResult.queryId) {
                    // query id has changed, write now all received query results
                    writeTrainingSamplesByQueryId(out, queryResults, featureNames)
                    currentQueryId = searchResult.queryId
                    queryResults = mutableListOf()
                }
                queryResults.add(searchResult)
            }

            page = page.next()
            // hasNext means at least one result, never only an empty page
        } while (relevantResults.hasNext())

        // The last group is written only here, after all pages are read.
        writeTrainingSamplesByQueryId(out, queryResults, featureNames)
    }

    /**
     * For each possible pair of the given query results, the features are extracted and the
     * difference of the features is written as a training sample inside the training file.
     */
    private fun writeTrainingSamplesByQueryId(
        out: PrintWriter,
        results: MutableList<DBSearchResult>,
        featureNames: List<String>,
    ) {
        if (results.isEmpty()) {
            return
        }

        // Pairs with equal relevance are skipped. Each unequal pair writes a +1 sample (better
        // minus worse) and the mirrored -1 sample. For example, relevances 2, 0, 0 give 4 lines.
        for (r1 in 0 until results.size) {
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
     * Write the difference of the features in the following format:
     *
     * +1 1:0.2 8:0.134
     * -1 1:0.1 8:0.214
     */
    private fun writeTrainingSample(
        out: PrintWriter,
        sign: String,
        result1: DBSearchResult,
        result2: DBSearchResult,
        featureNames: List<String>,
    ) {
        // Locale.ENGLISH with '.' keeps the output independent of the default locale. At most 8
        // fraction digits are written, with no grouping. For example, 0.5f - 0.25f is written as
        // 0.25.
        val otherSymbols = DecimalFormatSymbols(Locale.ENGLISH)
        otherSymbols.decimalSeparator = '.'
        otherSymbols.groupingSeparator = ','
        val decimalFormat = DecimalFormat("#.########", otherSymbols)

        var featuresString = ""

        // Feature ids are index + 1, so the first name in featureNames is written as "1:".
        for (index in 0 until featureNames.size) {
            val name = featureNames[index]
            if (!result1.features.containsKey(name) && !result2.features.containsKey(name)) {
                // both missing, skip it
                continue
            }

            // A feature present in only one of the two results counts as 0 in the other.
            val f1 = result1.features[name] ?: 0.0f
            val f2 = result2.features[name] ?: 0.0f

            if (f1 - f2 != 0.0f) {
                // only append non-zero differences
                featuresString += " ${index + 1}:${decimalFormat.format(f1 - f2)}"
            }
        }

        if (featuresString != "") {// otherwise all features were 0 (or eliminated due to missing both features), do not write
            // liblinear would take a ':' after the '#' for a feature, so the ids' colons are written as %3A
            out.println(
                "$sign$featuresString # qid=${result1.queryId} r1=${result1.resultId.replace(":", "%3A")} " +
                    "r2=${result2.resultId.replace(":", "%3A")}"
            )
        }
    }

    /**
     * Calculates page-wise for each unprocessed query id the relevances of the underlaying results
     */
    private fun calculateRelevances() {
        LOG.info("Calculate and update document relevances in database")

        // only queries older than one hour are processed
        val minAgeTimestamp = Instant.now().minusSeconds(Constants.MIN_AGE_IN_SECONDS)

        var unprocessedQueryIds: Page<String>
        do {
            // Always page 0. Every query handled in a round becomes processed or deleted, so the
            // next request again starts with the remaining unprocessed ones.
            val pageable: Pageable = Pageable.ofSize(100)
            unprocessedQueryIds = searchResultRepository.findUnprocessedQueryId(minAgeTimestamp, pageable)
            if (unprocessedQueryIds.hasContent()) {
                searchResultRepository
                    .findByQueryIds(unprocessedQueryIds)
                    .groupBy { it.queryId }
                    .values.forEach { calculateRelevancesForQuery(it) }
            }
            // hasNext means at least one result, never only an empty page
        } while (unprocessedQueryIds.hasNext())
    }

    /**
     * Calculates the relevances for the given query results.
     */
    private fun calculateRelevancesForQuery(queryResults: List<DBSearchResult>) {
        if (queryResults.isEmpty()) {
            return
        }
        val relevances = calculateRelativeRelevances(queryResults)
        updateSearchResultsRelevanceAndProcessed(queryResults, relevances)
    }

    /**
     * Calculate the relevance of each given query result relative to each other query result. The
     * result is a map of result ids as key and a relevance as value.
     *
     * For now, this uses only the clicks and the result position. If at least a single document
     * of a given query result was clicked, the results till (including) this click are included
     * with their click value and result position. If no document was clicked at all, the first
     * three documents are classified as relatively irrelevant.
     */
    private fun calculateRelativeRelevances(results: List<DBSearchResult>): Map<String, Float> {
        // results is never empty here, because the caller returns early on empty lists. The empty
        // map makes the caller delete these results.
        if (results.size < 2) {
            LOG.debug("Skip calculating relevances for query ${results[0].queryId}, " +
                    "not enough comparable documents (${results.size}), calculating relative relevances not possible")
            return emptyMap()
        }

        // For example, 10 results with clicks at indexes 1 and 4 give 4, so 5 results are
        // compared. With no click, the first 3 are compared.
        val lastClickedResult =
            results
                .listIterator(results.size)
                .apply { while (hasPrevious()) { if (previous().clicked) { return@apply } } } // search the last clicked
                .nextIndex() // index of the last clicked item, 0 if none was clicked

        // at least the first three results (or all, if fewer) are assumed to be viewed
        val assumedMinNumberViewed = min (3, results.size)

        // include all results up to and including the last clicked one
        val numberOfComparableResults = max (assumedMinNumberViewed, lastClickedResult + 1)

        val comparableResults = results.subList(0, numberOfComparableResults)

        LOG.debug("Calculating relevances from clicks for ${comparableResults.size} results of query ${results[0].queryId}")

        // A clicked result scores resultPosition + 1 and an unclicked one scores 0. For example, a
        // click at position 4 gives 5.0.
        return comparableResults.associate { it.resultId to if (it.clicked) it.resultPosition + 1.0f else 0.0f }
    }

    /**
     * Update the database, set each query result with a calculated relevance a relevance value and
     * mark it to be processed. After this, the calculated relevance is entirely written into the
     * database and is ready to be added into the training file. All other query results which do
     * not have an calculated relevance, are removed from the database.
     */
    private fun updateSearchResultsRelevanceAndProcessed(
        queryResults: List<DBSearchResult>,
        relevances: Map<String, Float>,
    ) {
        // Results without a relevance are deleted. These are results past the compared range, or
        // the only result of a query. Afterwards no unprocessed row of the query remains, so
        // findUnprocessedQueryId stops returning it.
        val relevantResults = ArrayList<DBSearchResult>()
        val irrelevantResults = ArrayList<DBSearchResult>()

        for (result in queryResults) {
            val calculatedRelevance = relevances[result.resultId]
            if (calculatedRelevance != null) {
                result.processed = true
                result.relevance = calculatedRelevance
                relevantResults.add(result)
            } else {
                irrelevantResults.add(result)
            }
        }

        if (relevantResults.isNotEmpty()) {
            searchResultRepository.saveAllAndFlush(relevantResults)
        }
        if (irrelevantResults.isNotEmpty()) {
            searchResultRepository.deleteAll(irrelevantResults)
        }
    }

    /**
     * @return true if the training thread is still alive, otherwise false.
     */
    fun isTraining(): Boolean {
        // False before the first training and after the thread has ended, including when it ended
        // by an exception.
        return trainingThread?.isAlive ?: false
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TrainingService::class.java)
        private val mapper = ObjectMapper()

        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    }
}
