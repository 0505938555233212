/*
 * Hibernate dialect for Oracle 8i whose constructor maps JDBC long character and national
 * character types to clob columns.
 */
package de.braretix.searchltr.persistence.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle8iDialect

class Oracle8iDialectFix : Oracle8iDialect() {
    init {
        // store long (n)varchar columns as clob
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
