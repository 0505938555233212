/*
 * Reports Solr health to Spring Boot actuator by listing every configured core URL as a detail and
 * then pinging each client in order. The first client is labelled leader and the rest replica0,
 * replica1 and so on, so three clients give leader, replica0 and replica1.
 */
package de.braretix.searchltr.solr

import org.springframework.boot.actuate.health.AbstractHealthIndicator
import org.springframework.boot.actuate.health.Health
import org.springframework.boot.actuate.health.Status
import org.springframework.stereotype.Service

@Service
class SolrHealthIndicator(private val solrs: Solrs) : AbstractHealthIndicator("Solr ping health check failed") {

    override fun doHealthCheck(builder: Health.Builder) {
        solrs.allSolrClients.forEachIndexed { index, client ->
            if (index == 0) {
                builder.withDetail("leader", client.commonCoreUrl)
            } else {
                builder.withDetail("replica${index - 1}", client.commonCoreUrl)
            }
        }

        // The first ping that returns false marks the status DOWN and skips the remaining clients.
        // Any exception, such as an unreachable core, marks it DOWN and records the message.
        try {
            for (client in solrs.allSolrClients) {
                if (!client.ping()) {
                    builder.status(Status.DOWN)
                    return
                }
            }
            builder.status(Status.UP)
        } catch (e: Exception) {
            builder.status(Status.DOWN)
                    .withDetail("error", e.message)
        }
    }
}
