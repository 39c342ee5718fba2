// Replacement for a compiler-outlined string concatenation.
package messages

object RangeMessages {
    @JvmStatic
    fun format(first: Int, second: Int, prefix: String, middle: String): String = prefix + first + middle + second
}
