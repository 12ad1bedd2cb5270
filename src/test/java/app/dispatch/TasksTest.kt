/*
 * Checks dispatched tasks that touch the audio release executor, Tasks results, clearing Firestore
 * persistence and store event sinks.
 */
package app.dispatch

import android.media.AudioTrack
import audio.AudioSink
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import core.CompletionValue
import core.ReleaseSignal
import java.io.File
import java.util.concurrent.TimeUnit
import messaging.EventSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.StoreCallback
import store.StoreEvent
import store.StoreException
import store.StoreStreamHandler

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun executorShutsDownAfterTheLastPendingRelease() {
        val tracks = List(2) { AudioTrack.Builder().build() }
        val signals = List(2) { ReleaseSignal() }
        var openBetween = false
        // Holding releaseLock across both submissions means neither release can finish counting
        // until the lock is let go. The probe task placed between them therefore sees the executor
        // still running.
        val executor = synchronized(AudioSink.releaseLock) {
            AudioSink.releaseAudioTrackAsync(tracks[0], signals[0])
            AudioSink.releaseExecutor.execute { openBetween = !AudioSink.releaseExecutor.isShutdown }
            AudioSink.releaseAudioTrackAsync(tracks[1], signals[1])
            AudioSink.releaseExecutor
        }
        // The executor should shut itself down once the last release is done. A timeout here fails
        // the test.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(openBetween && signals.all { it.isOpen })
        // A released AudioTrack reports STATE_UNINITIALIZED.
        assertTrue(tracks.all { it.state == AudioTrack.STATE_UNINITIALIZED })
        assertNull(AudioSink.releaseExecutor)
    }

    @Test
    fun taskKeepsItsFirstValue() {
        val source = TaskCompletionSource<Any?>()
        val value = CompletionValue()
        // The second value should be ignored, so the task keeps the first.
        dispatch(13, source, value)
        dispatch(13, source, CompletionValue())
        assertSame(value, source.result)
    }

    @Test
    fun clearingPersistenceDeletesTheDatabaseOrFails() {
        // This path matches the name PersistenceCleaner builds for key "key" and database "db".
        val database = context.getDatabasePath("firestore.key.db")
        database.parentFile!!.mkdirs()
        database.writeText("")
        val cleared = TaskCompletionSource<Any?>()
        dispatch(16, FirebaseFirestore(context, "db", "key"), cleared)
        assertFalse(database.exists())
        assertTrue(cleared.isComplete && cleared.exception == null)

        // Turning the path into a directory with a file inside makes it exist but fail to delete.
        // The task should then fail with StoreException.
        File(database, "held").apply { parentFile!!.mkdirs() }.writeText("")
        val failed = TaskCompletionSource<Any?>()
        dispatch(16, FirebaseFirestore(context, "db", "key"), failed)
        assertTrue(failed.exception is StoreException)
    }

    @Test
    fun storeEventReachesTheSink() {
        val handler = StoreStreamHandler()
        val events = ArrayList<Any?>()
        // Kind 17 should forward the event to the handler's sink.
        handler.sink = EventSink { events += it }
        val event = StoreEvent()
        dispatch(17, StoreCallback(handler), event)
        assertEquals(listOf(event), events)
    }
}
