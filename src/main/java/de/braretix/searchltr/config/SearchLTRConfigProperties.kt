/*
 * Binds properties with the prefix just.search.ltr and can be rebuilt on refresh. The Zookeeper
 * paths in ZookeeperService follow the same prefix.
 */
package de.braretix.searchltr.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.cloud.context.config.annotation.RefreshScope

@RefreshScope
@ConfigurationProperties(prefix = "just.search.ltr")
class SearchLTRConfigProperties {
    var upcomingFeaturesStoreName: String? = null
        set(value) {
            // An equal value skips the assignment, so repeated binding of the same value changes
            // nothing.
            if (value == field) return
            field = value
        }

    var modelName: String? = null
        set(value) {
            if (value == field) return
            field = value
        }
}
