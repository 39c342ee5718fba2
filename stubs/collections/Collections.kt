// Replacement for the Kotlin standard library's collection helpers, handing on to it.
package collections

object ListOps {
    /** Sorts by the elements' natural order (they must be Comparable). */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun sorted(items: Iterable<*>): List<*> = (items as Iterable<Comparable<Any>>).sorted()

    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    @JvmStatic
    fun <T> toList(items: Iterable<T>): List<T> = items.toList()
}

object IterableOps {
    @JvmStatic
    fun collectionSizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

object MapFactory {
    /** An insertion-ordered map of the pairs. */
    @JvmStatic
    fun linkedMapOf(vararg pairs: Pair<Any?, Any?>?): MutableMap<Any?, Any?> = pairs.associateTo(LinkedHashMap()) { it!! }
}
