/*
 * Checks that the dialect resolver maps database name and major version to a dialect, using a stub
 * with fixed driver data: Oracle 8 and 9 get their own fix classes, 11 gets the 10g fix and 19 the
 * 12c fix, while PostgreSQL 15 gets the standard PostgreSQL10Dialect.
 */
package de.braretix.searchltr.persistence.hibernate

import org.hibernate.dialect.PostgreSQL10Dialect
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OracleFixDialectResolverTest {
    /**
     * Returns the class of the resolved dialect; the !! makes the test fail if the resolver
     * returns null.
     */
    private fun resolve(databaseName: String, majorVersion: Int) =
        OracleFixDialectResolver().resolveDialect(object : DialectResolutionInfo {
            override fun getDatabaseName() = databaseName
            override fun getDatabaseMajorVersion() = majorVersion
            override fun getDatabaseMinorVersion() = 0
            override fun getDriverName() = "driver"
            override fun getDriverMajorVersion() = 1
            override fun getDriverMinorVersion() = 0
        })!!::class

    @Test
    fun `Oracle gets the dialect fix of its version, other databases the standard dialect`() {
        assertEquals(Oracle8iDialectFix::class, resolve("Oracle", 8))
        assertEquals(Oracle9iDialectFix::class, resolve("Oracle", 9))
        assertEquals(Oracle10gDialectFix::class, resolve("Oracle", 11))
        assertEquals(Oracle12cDialectFix::class, resolve("Oracle", 19))
        assertEquals(PostgreSQL10Dialect::class, resolve("PostgreSQL", 15))
    }
}
