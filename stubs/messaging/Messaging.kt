// Replacement for the Flutter engine's binary messenger and message codec interfaces.
package messaging

import java.nio.ByteBuffer

/** Turns a message into bytes and back. */
interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

/** The engine side: routes binary messages to the handler registered under a channel name. */
interface Messenger {
    fun setMessageHandler(channel: String, handler: BinaryHandler?)
}

fun interface BinaryHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}
