// Replacement for a compiler-outlined string concatenation.
package textutil

object StringBuilderUtils {
    @JvmStatic
    fun appendInt(value: Int, prefix: String, builder: StringBuilder): String = builder.append(prefix).append(value).toString()
}
