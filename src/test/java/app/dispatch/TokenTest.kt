/*
 * Checks how an App Check token is stored, restored and handed to listeners. Tokens are written
 * with raw preference keys or through kind 21. Kind 20 restores a token into a controller by the
 * stored token type. Kinds 6 and 7 pass app and auth token strings to a TokenListener.
 */
package app.dispatch

import appcheck.AppCheckToken
import appcheck.TokenController
import appcheck.TokenResult
import appcheck.TokenStorage
import auth.AuthTokenResult
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tokens.TokenListener

@RunWith(RobolectricTestRunner::class)
class TokenTest {
    private val storage = TokenStorage(RuntimeEnvironment.getApplication(), "key")
    private val preferences = storage.preferences.get()

    /**
     * Kind 20 should always complete the task, whatever it restores.
     */
    private fun restore(cached: AppCheckToken? = null): TokenController {
        val controller = TokenController(storage).apply { cachedToken = cached }
        val task = TaskCompletionSource<Any?>()
        dispatch(20, controller, task)
        assertTrue(task.isComplete)
        return controller
    }

    /**
     * A null value removes that key, which simulates a missing token.
     */
    private fun store(type: String?, token: String?) {
        preferences.edit()
            .putString("com.google.firebase.appcheck.TOKEN_TYPE", type)
            .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token)
            .commit()
    }

    @Test
    fun persistedTokenIsRestored() {
        val token = AppCheckToken("t", 1_000, 3_600)
        // Restoring should give back an equal token, compared by data class equality.
        dispatch(21, TokenController(storage), token)
        assertEquals(token, restore().cachedToken)
    }

    @Test
    fun restoreFollowsTheStoredType() {
        // An unknown type should restore the raw string with zero timing data.
        store("UNKNOWN_APP_CHECK_TOKEN", "raw")
        assertEquals(AppCheckToken("raw", 0, 0), restore().cachedToken)

        val kept = AppCheckToken("kept", 0, 0)
        // An unrecognized type keeps the cached token and clears every stored preference.
        store("OTHER", "raw")
        assertEquals(kept, restore(kept).cachedToken)
        assertTrue(preferences.all.isEmpty())

        // Malformed JSON should give null.
        store("DEFAULT_APP_CHECK_TOKEN", "not json")
        assertNull(restore().cachedToken)

        // A type with no token should also give null.
        store("DEFAULT_APP_CHECK_TOKEN", null)
        assertNull(restore().cachedToken)
    }

    @Test
    fun tokensReachTheListener() {
        val tokens = ArrayList<String?>()
        val listener = TokenListener { tokens += it }
        // Kinds 6 and 7 take their results from different types, yet both should reach the same
        // listener in call order.
        dispatch(6, listener, TokenResult("app"))
        dispatch(7, listener, AuthTokenResult("auth"))
        assertEquals(listOf("app", "auth"), tokens)
    }
}
