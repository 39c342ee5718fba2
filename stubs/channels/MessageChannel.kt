// Replacement for the Flutter engine's basic message channel.
package channels

import messaging.BinaryHandler
import messaging.MessageCodec
import messaging.Messenger

/** A named channel on [messenger] whose messages and replies go through [codec]. */
class MessageChannel(private val messenger: Messenger, private val name: String, private val codec: MessageCodec) {
    /** Registers [handler] under the channel name; null unregisters it. */
    fun setMessageHandler(handler: MessageHandler?) {
        // An exception from the handler escapes here, unlike Flutter's channel, which logs it and
        // replies null.
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryHandler { message, reply ->
                h.onMessage(codec.decodeMessage(message), Reply { reply.reply(codec.encodeMessage(it)) })
            }
        })
    }
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

fun interface Reply {
    fun reply(reply: Any?)
}
