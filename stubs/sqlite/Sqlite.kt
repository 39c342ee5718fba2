// Replacement for a SQLite driver's connection and statement interfaces.
package sqlite

interface SqliteConnection {
    fun prepare(sql: String): SqliteStatement
}

interface SqliteStatement : AutoCloseable {
    /** Moves to the next row; false when there is none. */
    fun step(): Boolean

    fun getLong(index: Int): Long

    fun getText(index: Int): String

    fun getColumnNames(): List<String>
}
