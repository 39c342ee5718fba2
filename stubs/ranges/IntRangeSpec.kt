// Replacement for a Kotlin int range, printed as kotlin.ranges.IntRange is.
package ranges

class IntRangeSpec(val first: Int, val last: Int, val step: Int) {
    override fun toString(): String = "$first..$last"
}
