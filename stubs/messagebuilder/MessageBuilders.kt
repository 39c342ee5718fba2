// Replacement for a compiler-outlined string concatenation.
package messagebuilder

object MessageBuilders {
    @JvmStatic
    fun start(prefix: String, value: Int, suffix: String): StringBuilder = StringBuilder(prefix).append(value).append(suffix)
}
