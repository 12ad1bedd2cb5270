/*
 * Releases AudioTracks on one background thread. Each release runs as a dispatched task.
 */
package audio;

import android.media.AudioTrack;
import app.dispatch.TaskDispatcher;
import core.ReleaseSignal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioSink {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    public static void releaseAudioTrackAsync(AudioTrack track, ReleaseSignal signal) {
        // The executor, the pending count and the submission all change under one lock, so two
        // callers never create two executors.
        synchronized (releaseLock) {
            if (releaseExecutor == null) {
                releaseExecutor = Executors.newSingleThreadExecutor();
            }
            pendingReleaseCount++;
            releaseExecutor.execute(new TaskDispatcher(12, track, signal));
        }
    }
}
