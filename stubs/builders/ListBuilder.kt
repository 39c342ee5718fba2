// Replacement for a growable list builder (Kotlin's buildList), frozen by q0_2.e.
package builders

class ListBuilder(initialCapacity: Int) {
    val items = ArrayList<Any?>(initialCapacity)

    fun add(element: Any?): Boolean = items.add(element)
}
