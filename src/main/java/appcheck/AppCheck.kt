/*
 * Reads and stores App Check tokens. AppCheckToken parses a JSON form of a token or wraps a raw
 * token string. TokenStorage opens a private SharedPreferences file named after its persistence
 * key, and TokenController keeps the token currently in memory.
 */
package appcheck

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.function.Supplier
import org.json.JSONException
import org.json.JSONObject
import util.Logger

data class AppCheckToken(@JvmField val token: String, @JvmField val receivedAt: Long, @JvmField val expiresIn: Long) {
    companion object {
        /**
         * A malformed string, or one missing any of the three keys, makes the JSONObject getters
         * throw JSONException, so the result is null and the error is logged.
         */
        fun fromJson(json: String): AppCheckToken? =
            try {
                val parsed = JSONObject(json)
                AppCheckToken(parsed.getString("token"), parsed.getLong("receivedAt"), parsed.getLong("expiresIn"))
            } catch (e: JSONException) {
                Log.e(TokenStorage.logger.tag, "Could not parse token: " + e.message)
                null
            }

        /**
         * A raw token has no timing data, so receivedAt and expiresIn are both 0.
         */
        fun fromRawToken(token: String) = AppCheckToken(token, 0, 0)
    }
}

class TokenStorage(context: Context, persistenceKey: String) {
    /**
     * The preferences file is opened only when get is called. Each persistence key gets its own
     * file.
     */
    @JvmField val preferences = Supplier<SharedPreferences> {
        context.getSharedPreferences("com.google.firebase.appcheck.store.$persistenceKey", Context.MODE_PRIVATE)
    }

    companion object {
        @JvmField val logger = Logger("TokenStorage")
    }
}

class TokenController(@JvmField val storage: TokenStorage) {
    @JvmField var cachedToken: AppCheckToken? = null
}

class TokenResult(@JvmField val token: String)
