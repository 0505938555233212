/*
 * Hibernate dialect for Oracle 10g whose constructor maps JDBC long character and national
 * character types to clob columns.
 */
package de.braretix.searchltr.persistence.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle10gDialect

class Oracle10gDialectFix : Oracle10gDialect() {
    init {
        // store long (n)varchar columns as clob
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
