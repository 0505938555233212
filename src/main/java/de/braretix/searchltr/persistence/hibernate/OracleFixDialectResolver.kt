/*
 * Picks a Hibernate dialect from connection metadata, returning the clob-mapping subclasses for
 * Oracle and deferring other databases to Hibernate's standard resolver.
 */
package de.braretix.searchltr.persistence.hibernate

import org.hibernate.dialect.Dialect
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver

class OracleFixDialectResolver : DialectResolver {
    companion object {
        private const val serialVersionUID: Long = 1
    }

    override fun resolveDialect(info: DialectResolutionInfo): Dialect =
        if ("Oracle" == info.databaseName) {
            // Version 8 gives the 8i class and 9 the 9i one; 11 gives the 10g class, and any other
            // version, 10 included, falls to 12c.
            when (info.databaseMajorVersion) {
                8 -> Oracle8iDialectFix()
                9 -> Oracle9iDialectFix()
                11 -> Oracle10gDialectFix()
                else -> Oracle12cDialectFix()
            }
        } else {
            StandardDialectResolver().resolveDialect(info)
        }
}
