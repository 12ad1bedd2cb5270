package util

import android.os.Build
import android.util.Log

object DeviceInfo {
    val sdkInt: Int
        get() = Build.VERSION.SDK_INT
}

object Diagnostics {
    fun checkState(expression: Boolean) {
        check(expression)
    }

    fun logError(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

class Logger(@JvmField val tag: String)
