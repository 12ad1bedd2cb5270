/*
 * Sends messages on one named channel through a BinaryMessenger, using a MessageCodec to encode
 * each message and decode its reply.
 */
package channels

import java.nio.ByteBuffer
import messaging.BinaryMessenger

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

class MessageChannel(
    @JvmField val messenger: BinaryMessenger,
    @JvmField val name: String,
    @JvmField val codec: MessageCodec,
    @JvmField val taskQueue: Any?,
) {
    fun send(message: Any?, callback: Reply?) {
        // With no callback the messenger gets null. Otherwise the raw reply bytes are decoded with
        // the same codec before they reach the Reply.
        messenger.send(name, codec.encodeMessage(message), callback?.let { { reply -> it.reply(codec.decodeMessage(reply)) } })
    }

    fun interface Reply {
        fun reply(reply: Any?)
    }
}
