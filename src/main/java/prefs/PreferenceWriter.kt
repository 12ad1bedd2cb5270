/*
 * Writes a map of values into SharedPreferences in one editor batch, choosing the put method by
 * the runtime type of each value.
 */
package prefs

import android.content.SharedPreferences

class PreferenceWriter(@JvmField val preferences: SharedPreferences) {
    companion object {
        /**
         * A null writer or null map throws NullPointerException. Keys are turned into strings, so
         * 7 is stored as "7". A Double such as 2.5 matches no branch and is stored as "2.5". A
         * null value goes to putString(name, null), which removes the key.
         */
        fun writeAll(writer: PreferenceWriter?, values: HashMap<*, *>?) {
            val editor = writer!!.preferences.edit()
            for ((key, value) in values!!) {
                val name = key.toString()
                when (value) {
                    is Boolean -> editor.putBoolean(name, value)
                    is Int -> editor.putInt(name, value)
                    is Long -> editor.putLong(name, value)
                    is Float -> editor.putFloat(name, value)
                    else -> editor.putString(name, value?.toString())
                }
            }
            // apply updates memory at once and writes to disk in the background.
            editor.apply()
        }
    }
}
