// Stand-in for AndroidX's ComponentActivity, keeping the back-invoker dispatcher it is given; no registry here serves it.
package androidx.activity

import android.app.Activity
import backpress.BackPressedDispatcher

open class ComponentActivity : Activity() {
    @JvmField var backPressedDispatcher: BackPressedDispatcher? = null

    companion object {
        fun `_access$addObserverForBackInvoker`(activity: ComponentActivity, dispatcher: BackPressedDispatcher) {
            activity.backPressedDispatcher = dispatcher
        }
    }
}
