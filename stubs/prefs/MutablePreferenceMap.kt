// Replacement for a preferences library's mutable preferences, backed by the map it is given.
package prefs

class MutablePreferenceMap(map: MutableMap<Any?, Any?>) : MutableMap<Any?, Any?> by map
