/*
 * Composite key for search result rows; defaulting every parameter gives JPA the no-argument
 * constructor it needs.
 */
package de.braretix.searchltr.persistence

import java.io.Serializable
import java.util.UUID

data class DBSearchResultId(
    var queryId: UUID = UUID.randomUUID(),
    var resultId: String = ""
) : Serializable
