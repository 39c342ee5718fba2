// Replacement for the Flutter engine's standard message codec.
package codecs

import messaging.MessageCodec
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/** Encodes null, Boolean, Int, Long, Double, String, ByteArray, List and Map, each after a type byte. */
class StandardCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /**
     * Trailing bytes are ignored here, but Flutter throws.
     */
    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { read(it) }

    /**
     * Sizes take four big-endian bytes with no padding, unlike Flutter's codec, which uses one-,
     * three- or five-byte sizes, aligned numbers and native byte order.
     */
    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int -> { out.writeByte(3); out.writeInt(value) }
            is Long -> { out.writeByte(4); out.writeLong(value) }
            is Double -> { out.writeByte(6); out.writeDouble(value) }
            is String -> { out.writeByte(7); value.toByteArray().let { out.writeInt(it.size); out.write(it) } }
            is ByteArray -> { out.writeByte(8); out.writeInt(value.size); out.write(value) }
            is List<*> -> { out.writeByte(12); out.writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> { out.writeByte(13); out.writeInt(value.size); value.forEach { (k, v) -> write(out, k); write(out, v) } }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun read(buf: ByteBuffer): Any? = when (val type = buf.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buf.getInt()
        4 -> buf.getLong()
        6 -> buf.getDouble()
        7 -> String(ByteArray(buf.getInt()).also { buf.get(it) })
        8 -> ByteArray(buf.getInt()).also { buf.get(it) }
        12 -> List(buf.getInt()) { read(buf) }
        13 -> HashMap<Any?, Any?>().also { m -> repeat(buf.getInt()) { m[read(buf)] = read(buf) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }
}
