// Stand-in for Google Play services' TaskCompletionSource; no registry here serves it.
package com.google.android.gms.tasks

/**
 * Keeps its outcome itself; the real class exposes it only through the Task from getTask.
 */
class TaskCompletionSource<T> {
    var result: T? = null
        private set
    var exception: Exception? = null
        private set
    var isComplete = false
        private set

    @Synchronized
    fun trySetResult(value: T): Boolean {
        if (isComplete) return false
        result = value
        isComplete = true
        return true
    }

    fun setResult(value: T) = check(trySetResult(value)) { "Task is already complete" }

    @Synchronized
    fun setException(e: Exception) {
        check(!isComplete) { "Task is already complete" }
        exception = e
        isComplete = true
    }
}
