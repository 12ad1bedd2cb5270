/*
 * ReleaseSignal is a flag that only opens; it is volatile so another thread sees it once set.
 * CompletionValue is an empty value type.
 */
package core

class ReleaseSignal {
    @Volatile
    @JvmField
    var isOpen = false

    fun open() {
        isOpen = true
    }
}

class CompletionValue
