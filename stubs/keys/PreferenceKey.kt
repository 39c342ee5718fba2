// Replacement for a preferences library's typed key, equal by name.
package keys

data class PreferenceKey(val name: String)
