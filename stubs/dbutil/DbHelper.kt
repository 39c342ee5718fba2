// Replacement for a database library's statement helpers (column lookup, closing).
package dbutil

import sqlite.SqliteStatement

object DbHelper {
    /** The column's index: its exact name, then its backquoted name, then a `table.name` suffix; -1 if absent. */
    @JvmStatic
    fun columnIndexOf(statement: SqliteStatement, name: String): Int {
        val names = statement.getColumnNames()
        names.indexOf(name).let { if (it >= 0) return it }
        names.indexOf("`$name`").let { if (it >= 0) return it }
        return names.indexOfFirst { it.endsWith(".$name") || it.endsWith(".`$name`") }
    }

    /** Closes the statement; a failure while closing is added to [cause] when there is one. */
    @JvmStatic
    fun closeFinally(statement: SqliteStatement?, cause: Throwable?) {
        when {
            statement == null -> {}
            cause == null -> statement.close()
            else -> try {
                statement.close()
            } catch (e: Throwable) {
                cause.addSuppressed(e)
            }
        }
    }
}
