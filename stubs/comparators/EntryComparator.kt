// Replacement for a comparator that orders map entries by key (Kotlin's compareBy { it.key }).
package comparators

class EntryComparator(tag: Int) : Comparator<Map.Entry<*, *>> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int = compareValues(a.key as Comparable<Any>?, b.key as Comparable<Any>?)
}
