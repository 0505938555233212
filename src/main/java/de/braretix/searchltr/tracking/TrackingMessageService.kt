/*
 * Turns tracking messages into database rows: a search message becomes one DBSearchResult per
 * shown result, and an open-result message marks a stored result as clicked. handleTrackingMessage
 * first drops messages older than Constants.MAX_TRACKING_MESSAGE_AGE, then dispatches on the
 * action string, and unknown actions are only logged. All work for one message runs in a single
 * transaction.
 */
package de.braretix.searchltr.tracking

import de.braretix.searchltr.Constants
import de.braretix.searchltr.persistence.DBSearchResult
import de.braretix.searchltr.persistence.SearchResultRepository
import java.time.Instant
import java.util.Locale
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Handles tracking messages received through Kafka. Use [handleTrackingMessage] to store the tracking information in
 * the database.
 */
@Service
class TrackingMessageService(private val searchResultRepository: SearchResultRepository) {
    /**
     * Handle a tracking [message]. This stores the relevant information about which results have been shown or
     * clicked in the database.
     */
    @Transactional
    fun handleTrackingMessage(message: TrackingMessage) {
        // Age is the current clock minus the message timestamp, in milliseconds. For example, a
        // message stamped 5000 ms ago is skipped if the limit is below 5000. A timestamp in the
        // future gives a negative age and is kept.
        if (Instant.now().toEpochMilli() - message.timestamp.toEpochMilli() > Constants.MAX_TRACKING_MESSAGE_AGE) {
            LOG.debug("Skip search tracking message from " + message.timestamp + " for being too old")
            return
        }

        if (message.action == Constants.ACTION_USER_PERFORM_SEARCH) {
            handleSearchMessage(message)
        } else if (message.action == Constants.ACTION_USER_OPEN_RESULT) {
            handleOpenResultMessage(message)
        } else {
            LOG.debug("Skip search tracking message with unknown action " + message.action)
        }
    }

    private fun handleSearchMessage(message: TrackingMessage) {
        // Either signal counts as empty: a numberOfResults of 0, or a results list that is present
        // but empty.
        val hasNoSearchResults = message.numberOfResults == 0 || message.results?.isEmpty() == true
        if (hasNoSearchResults) {
            LOG.debug("Skip search tracking message without search results")
            return
        }
        // Only the first result's feature map is inspected to decide whether the message carries
        // features.
        val hasMissingFeatureVector = message.results!![0].features.isEmpty()
        if (hasMissingFeatureVector) {
            LOG.debug("Skip search tracking message with empty or missing feature vector")
            return
        }

        LOG.debug("Received search tracking message with id " + message.searchTrackingId + " and " +
                message.numberOfResults + " result(s)")
        val now = Instant.now()
        // Each result becomes one row whose position is offset plus its index, so with offset 20
        // the third result gets 22. The same now value fills both trailing timestamp arguments.
        val searchResults: List<DBSearchResult> = message.results
            .mapIndexed { index, result -> DBSearchResult(
                message.searchTrackingId, result.id, message.timestamp, normalizeQuery(
                    message.query!!
                ), message.typeFilter!!,
                message.searchContext!!, message.searchContextId, message.numberOfResults!!,
                message.userRoles!!, message.offset!! + index, false,
                result.features, null, false, now, now
            ) }
        // Flushing makes database errors surface inside this call and its transaction.
        searchResultRepository.saveAllAndFlush(searchResults)
    }

    /** Lowercases the query and collapses whitespace runs into a single space. */
    private fun normalizeQuery(query: String): String {
        // Locale.ROOT keeps lowercasing independent of the server locale. For example, " Foo\tBAR
        // " becomes " foo bar ", because whitespace runs are collapsed but not trimmed.
        return query
            .lowercase(Locale.ROOT)
            .replace("\\s+".toRegex(), " ")
    }

    private fun handleOpenResultMessage(message: TrackingMessage) {
        LOG.debug("Received search tracking message indicating result " + message.searchResultId +
                " of query " + message.searchTrackingId + " has been clicked")
        // The row is found by tracking id plus result id. A null searchResultId throws a
        // NullPointerException here.
        searchResultRepository.setClicked(message.searchTrackingId, message.searchResultId!!)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TrackingMessageService::class.java)
    }
}
