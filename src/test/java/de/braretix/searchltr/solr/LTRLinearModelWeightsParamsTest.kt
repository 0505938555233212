/*
 * Serialising weights with SolrClient.mapper writes exactly six decimals, rounded half up:
 * 0.0078125 becomes 0.007813, -2.0000004 becomes -2.000000 and 3.0 becomes 3.000000.
 */
package de.braretix.searchltr.solr

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LTRLinearModelWeightsParamsTest {
    @Test
    fun `weights are written rounded half up to six decimal places`() {
        val params = LTRLinearModelWeightsParams(mapOf("a" to 0.0078125, "b" to -2.0000004, "c" to 3.0))
        assertEquals("""{"weights":{"a":0.007813,"b":-2.000000,"c":3.000000}}""", SolrClient.mapper.writeValueAsString(params))
    }
}
