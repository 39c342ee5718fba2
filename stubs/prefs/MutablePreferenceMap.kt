// Replacement for a preferences library's mutable preferences, backed by the map it is given.
package prefs

class MutablePreferenceMap(private val map: MutableMap<Any?, Any?>) : MutableMap<Any?, Any?> by map {
    override fun equals(other: Any?) = map == other
    override fun hashCode() = map.hashCode()
    override fun toString() = map.toString()
}
