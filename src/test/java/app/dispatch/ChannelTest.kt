/*
 * Checks the JavaScript channel path with a fake messenger. Kind 14 should send a proxy and its
 * text as a JSON array on the postMessage channel. The reply the messenger returns should decide
 * whether an error is logged.
 */
package app.dispatch

import android.util.Log
import java.nio.ByteBuffer
import messaging.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import webview.JavaScriptChannelProxy
import webview.ProxyApi
import webview.ProxyApiRegistrar

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val sent = ArrayList<String>()
    private var reply: String? = null
    /**
     * The fake messenger records "channel payload" and answers with the current reply string. A
     * null reply is passed back as a null buffer.
     */
    private val api = ProxyApi(ProxyApiRegistrar(BinaryMessenger { channel, message, callback ->
        sent += channel + " " + Charsets.UTF_8.decode(message!!)
        callback!!(reply?.let { ByteBuffer.wrap(it.toByteArray()) })
    }))

    @Test
    fun postReachesMessengerWithChannelIdentifier() {
        val first = JavaScriptChannelProxy(api)
        dispatch(14, first, "hello")
        dispatch(14, JavaScriptChannelProxy(api), "b")
        dispatch(14, first, "c")
        val name = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage"
        // The first proxy keeps identifier 0 when it is sent again, and the second proxy gets 1.
        assertEquals(listOf("$name [0,\"hello\"]", "$name [1,\"b\"]", "$name [0,\"c\"]"), sent)
    }

    @Test
    fun errorReplyIsLogged() {
        // A one-element reply is a success, so no error line should be logged.
        reply = "[null]"
        dispatch(14, JavaScriptChannelProxy(api), "ok")
        assertEquals(0, ShadowLog.getLogs().count { it.type == Log.ERROR })

        reply = "[\"code\",\"message\",null]"
        dispatch(14, JavaScriptChannelProxy(api), "fails")
        // The logged text joins the reply elements with ", ", so "code, message" shows that the
        // error reached the log.
        assertEquals(1, ShadowLog.getLogs().count { it.type == Log.ERROR && it.msg.contains("code, message") })
    }
}
