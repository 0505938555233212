/*
 * Hibernate dialect for Oracle 9i whose constructor maps JDBC long character and national
 * character types to clob columns.
 */
package de.braretix.searchltr.persistence.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle9iDialect

class Oracle9iDialectFix : Oracle9iDialect() {
    init {
        // store long (n)varchar columns as clob
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
