// Replacement for a database library's schema records (foreign-key rows, index info).
package schema

/** One foreign-key column mapping, ordered by [id] then [sequence]. */
data class ForeignKeySequence(val id: Int, val sequence: Int, val from: String, val to: String) : Comparable<ForeignKeySequence> {
    override fun compareTo(other: ForeignKeySequence): Int = compareValuesBy(this, other, { it.id }, { it.sequence })
}

/** An index: its columns in order, each with "ASC" or "DESC". */
data class IndexInfo(val name: String, val unique: Boolean, val columns: List<String>, val orders: List<String>)
