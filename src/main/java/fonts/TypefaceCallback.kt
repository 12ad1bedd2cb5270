/*
 * A callback that receives a Typeface, which may be null.
 */
package fonts

import android.graphics.Typeface

fun interface TypefaceCallback {
    fun onTypefaceRetrieved(typeface: Typeface?)
}
