/*
 * checkState throws IllegalStateException when its expression is false. logError logs at error
 * level with the throwable.
 */
package util

import android.util.Log

object Diagnostics {
    fun checkState(expression: Boolean) {
        check(expression)
    }

    fun logError(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

class Logger(@JvmField val tag: String)
