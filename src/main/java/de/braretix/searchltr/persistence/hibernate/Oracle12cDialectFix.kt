/*
 * Hibernate dialect for Oracle 12c whose constructor maps JDBC long character and national
 * character types to clob columns.
 */
package de.braretix.searchltr.persistence.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle12cDialect

class Oracle12cDialectFix : Oracle12cDialect() {
    init {
        // store long (n)varchar columns as clob
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
