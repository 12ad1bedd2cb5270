/*
 * Checks how the dispatcher hands arguments off for many kinds. Each test calls dispatch with a
 * kind, a target and an argument, then checks the effect on the target. These cover job services,
 * typeface callbacks, preference writes, upload reports, activity back dispatchers and classes
 * that record their last call.
 */
package app.dispatch

import android.content.Context
import android.graphics.Typeface
import androidx.activity.ComponentActivity
import backpress.BackPressedDispatcher
import banner.BannerEvent
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.inmobi.ads.InMobiBanner
import com.inmobi.media.A7_2
import com.inmobi.media.E0_2
import com.inmobi.media.H5_2
import com.inmobi.media.M5
import com.inmobi.media.N8_2
import com.inmobi.media.O0_2
import com.inmobi.media.R1
import com.inmobi.media.Xb
import com.inmobi.media.b8_2
import com.inmobi.media.e8_2
import com.inmobi.media.m8_2
import com.unity3d.services.store.core.api.Store
import fonts.TypefaceCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceWriter
import upload.UploadTracker

@RunWith(RobolectricTestRunner::class)
class HandOffTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun scheduledJobFinishesWithoutReschedule() {
        // Kind 0 on a job service should finish the job without asking to be rescheduled.
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        dispatch(0, service, null)
        assertTrue(shadowOf(service).getIsJobFinished())
        assertFalse(shadowOf(service).getIsRescheduleNeeded())
    }

    @Test
    fun typefaceReachesTheCallback() {
        var received: Typeface? = null
        dispatch(5, TypefaceCallback { received = it }, Typeface.MONOSPACE)
        assertSame(Typeface.MONOSPACE, received)
    }

    @Test
    fun preferencesAreWrittenWithTheirTypes() {
        val preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        preferences.edit().putString("gone", "x").commit()
        // Mixed keys and values: the Double should become the string "2.5", key 7 should become
        // "7", and null should remove the "gone" entry written above.
        val values = hashMapOf<Any, Any?>("b" to true, "i" to 1, "l" to 2L, "f" to 1.5f, "d" to 2.5, 7 to "s", "gone" to null)
        dispatch(10, PreferenceWriter(preferences), values)
        assertEquals(mapOf("b" to true, "i" to 1, "l" to 2L, "f" to 1.5f, "d" to "2.5", "7" to "s"), preferences.all)
    }

    @Test
    fun uploadReportsAreKeptInOrder() {
        val tracker = UploadTracker()
        // Two reports to the same tracker should keep their call order.
        dispatch(15, tracker, "first")
        dispatch(15, tracker, "second")
        assertEquals(listOf("first", "second"), tracker.reports)
    }

    @Test
    fun activityGetsTheBackInvokerDispatcher() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val dispatcher = BackPressedDispatcher()
        // Kind 19 should give the activity the exact dispatcher instance.
        dispatch(19, activity, dispatcher)
        assertSame(dispatcher, activity.backPressedDispatcher)
    }

    @Test
    fun adAndBillingStandInsGetBothArguments() {
        // Kind 4 passes an integer and a string as the two recorded arguments.
        dispatch(4, 3, "sku")
        assertEquals(listOf(3, "sku"), Store.last)
        val banner = InMobiBanner()
        val event = BannerEvent()
        dispatch(18, banner, event)
        assertSame(event, banner.lastEvent)

        // Each pair reads a class's last recorded call and lists the target and argument to send.
        // The kinds run 22 through 29 in list order.
        val calls = listOf(
            { A7_2.last } to listOf("any", A7_2()),
            { E0_2.last } to listOf(context, E0_2()),
            { E0_2.last } to listOf(E0_2(), JSONObject()),
            { E0_2.last } to listOf(E0_2(), Xb()),
            { H5_2.last } to listOf(H5_2(), m8_2()),
            { M5.last } to listOf(M5(), R1()),
            { N8_2.last } to listOf(b8_2(), e8_2()),
            { O0_2.last } to listOf(O0_2(), null),
        )
        calls.forEachIndexed { index, (last, arguments) ->
            dispatch(22 + index, arguments[0], arguments[1])
            assertEquals(arguments, last())
        }
        val other = O0_2()
        // Kind 99 matches no listed kind, yet the test expects it to reach the same handler as
        // kind 29.
        dispatch(99, other, null)
        assertEquals(listOf(other, null), O0_2.last)
    }
}
