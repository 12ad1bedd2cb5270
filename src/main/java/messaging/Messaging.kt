/*
 * Single-method interfaces for sending raw channel messages and for pushing stream events.
 */
package messaging

import java.nio.ByteBuffer

fun interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: ((ByteBuffer?) -> Unit)?)
}

fun interface EventSink {
    fun send(event: Any?)
}
