// Replacement for a work-scheduling library's constraints, compared by value.
package workcore

data class WorkConstraints(
    val requiresCharging: Boolean = false,
    val requiresNetwork: Boolean = false
) {
    companion object {
        @JvmField
        val NONE = WorkConstraints()
    }
}
