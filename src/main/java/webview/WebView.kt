/*
 * Links native objects to numeric identifiers and sends them as JSON. The registrar's codec
 * replaces each JavaScriptChannelProxy in an outgoing list with its identifier and decodes JSON
 * array replies into lists. ReplyAction logs a reply as a failure when it holds more than one
 * element.
 */
package webview

import android.util.Log
import channels.MessageCodec
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import messaging.BinaryMessenger
import org.json.JSONArray

class JavaScriptChannelProxy(@JvmField val api: ProxyApi)

class ProxyApi(@JvmField val registrar: ProxyApiRegistrar)

class ProxyApiRegistrar(@JvmField val binaryMessenger: BinaryMessenger) {
    private val identifiers = IdentityHashMap<Any, Long>()

    /**
     * Identifiers come from the map size at first sight, so proxies get 0, 1, 2 in order. The map
     * is keyed by identity, so equal objects still get separate identifiers, and entries are never
     * removed.
     */
    fun identifierOf(instance: Any): Long = identifiers.getOrPut(instance) { identifiers.size.toLong() }

    fun messageCodec() = object : MessageCodec {
        override fun encodeMessage(message: Any?): ByteBuffer? {
            val array = JSONArray()
            // A message that is not a List fails the cast with ClassCastException.
            for (item in message as List<*>) {
                array.put(if (item is JavaScriptChannelProxy) identifierOf(item) else item)
            }
            return ByteBuffer.wrap(array.toString().toByteArray())
        }

        override fun decodeMessage(message: ByteBuffer?): Any? {
            if (message == null) return null
            // Decoding moves the buffer's position to its end, so the same buffer cannot be
            // decoded twice without a rewind.
            val array = JSONArray(Charsets.UTF_8.decode(message).toString())
            return List(array.length()) { array.get(it) }
        }
    }
}

class ReplyAction(@JvmField val kind: Int) {
    fun invoke(reply: Any?) {
        // A one-element reply such as [null] counts as success. Three elements, such as code,
        // message and details, are logged as a failure.
        if (reply is List<*> && reply.size > 1) {
            Log.e("JavaScriptChannel", "Failed to post message: " + reply.joinToString())
        }
    }
}
