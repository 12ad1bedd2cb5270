/*
 * Checks player, analytics and message handling reached through the dispatcher. One listener of
 * each kind appends everything it hears to events, so a test can compare the full order of
 * callbacks. The player starts with an empty timeline and one media source holder. Updates built
 * by update always request position 2,000,000.
 */
package app.dispatch

import analytics.AnalyticsCollector
import analytics.AnalyticsListener
import decoder.DecoderCounters
import media.PeriodReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playback.Format
import playback.MediaSourceHolder
import playback.Period
import playback.PlaybackInfo
import playback.PlaybackInfoUpdate
import playback.PlayerException
import playback.PlayerImpl
import playback.PlayerListener
import playback.PlayerMessage
import playback.PlaylistTimeline
import playback.Timeline
import video.VideoEventDispatcher
import video.VideoSize

/**
 * Builds a TaskDispatcher for the given kind and runs it at once on the test thread, so its
 * effects can be checked right after.
 */
fun dispatch(kind: Int, target: Any?, argument: Any?) = TaskDispatcher(kind, target, argument).run()

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val events = ArrayList<Any?>()
    // A single period "p" starting 500,000 into the window. Tests use it to check window-relative
    // positions.
    private val child = Timeline(listOf(Period("p", 500_000)))
    // The starting timeline differs from child by identity, so applying child later sends a
    // timeline event.
    private val player = PlayerImpl(PlaybackInfo(Timeline(emptyList()), PeriodReference("old"), 0, 0))
    private val dispatcher = VideoEventDispatcher(PlayerImpl.ComponentListener(player))

    init {
        player.listeners.add(object : PlayerListener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                events.addAll(listOf("timeline", timeline, reason))
            }

            override fun onPositionDiscontinuity(reason: Int, positionUs: Long) {
                events.addAll(listOf("discontinuity", reason, positionUs))
            }

            override fun onVideoSizeChanged(videoSize: VideoSize?) {
                events += videoSize
            }
        })
        player.analyticsCollector.listeners.add(object : AnalyticsListener {
            override fun onDecoderDisabled() {
                events += "decoderDisabled"
            }

            override fun onVideoInputFormatChanged() {
                events += player.videoFormat
            }

            override fun onVideoDisabled(eventTime: AnalyticsCollector.EventTime, counters: DecoderCounters) {
                events.add(listOf(eventTime.period, counters))
            }
        })
        // One holder, so a playlist must have exactly one child timeline to pass the count check.
        player.mediaSourceHolders.add(MediaSourceHolder(Timeline(emptyList())))
    }

    // The requested position is always 2,000,000 and the discontinuity start is 0, so only acks
    // vary between updates.
    private fun update(timeline: Timeline, periodId: PeriodReference, acks: Int = 0) =
        PlaybackInfoUpdate(PlaybackInfo(timeline, periodId, 2_000_000, 0)).apply { operationAcks = acks }

    @Test
    fun videoSizeReachesPlayerListeners() {
        val size = VideoSize()
        // Kind 1 should pass the size to PlayerListener.onVideoSizeChanged.
        dispatch(1, dispatcher, size)
        assertEquals(listOf(size), events)
    }

    @Test
    fun newFormatIsStoredBeforeAnalyticsHearOfIt() {
        val format = Format()
        // The listener appends player.videoFormat, so finding format in events shows the format
        // was set before analytics ran. Flag 1017 should also be stamped.
        TaskDispatcher(dispatcher, format, null).run()
        assertEquals(listOf(format), events)
        assertTrue(player.analyticsCollector.eventTimes.containsKey(1017))
    }

    @Test
    fun decoderDisabledKeepsFormatWhileVideoDisabledClearsIt() {
        val playing = PeriodReference("p")
        // The period must be set first, so a later event's time carries "p".
        player.updatePlaybackInfo(PlaybackInfo(child, playing, 0, 0), 1, 0, false, 0, 0)
        player.videoFormat = Format()
        events.clear()
        // Kind 11 should notify analytics of the disabled decoder but keep the format.
        dispatch(11, dispatcher, DecoderCounters())
        assertEquals(listOf("decoderDisabled"), events)
        assertTrue(player.videoFormat != null && 1013 in player.analyticsCollector.eventTimes)

        val counters = DecoderCounters()
        // events[1], because events[0] already holds "decoderDisabled" from kind 11.
        dispatch(2, dispatcher, counters)
        assertEquals(listOf(playing, counters), events[1])
        assertSame(playing, player.analyticsCollector.eventTimes[1020]!!.period)
        assertNull(player.videoFormat)
    }

    @Test
    fun updateAppliesOnceAcksReachZeroAndReportsWindowRelativeDiscontinuity() {
        // Two acks are pending and each update brings one, so the first only builds up pending
        // state.
        player.pendingOperationAcks = 2
        val playlist = PlaylistTimeline(arrayOf(child))
        val partial = update(playlist, PeriodReference("p"), 1).apply {
            positionDiscontinuity = true
            discontinuityReason = 3
            hasPlayWhenReadyChangeReason = true
            playWhenReadyChangeReason = 4
        }
        // With one ack still outstanding nothing may reach listeners, but the discontinuity flag
        // and reason 4 should be kept.
        dispatch(8, player, partial)
        assertTrue(events.isEmpty() && player.pendingDiscontinuity)
        assertEquals(4, player.pendingPlayWhenReadyChangeReason)

        // This ack brings the pending count to 0, so the update should now be applied.
        val last = update(playlist, PeriodReference("p"), 1)
        dispatch(8, player, last)
        assertSame(last.playbackInfo, player.playbackInfo)
        assertSame(child, player.mediaSourceHolders[0].timeline)
        assertEquals(PeriodReference("p"), player.analyticsCollector.periodTracker.playingPeriod)
        // The reported position is 2,500,000: the requested 2,000,000 plus period "p"'s 500,000
        // position in its window.
        assertEquals(listOf("timeline", playlist, 1, "discontinuity", 3, 2_500_000L), events)
        assertFalse(player.pendingDiscontinuity)
    }

    @Test
    fun adOrEmptyTimelineReportsRequestedPositionAndEmptyResetsMasking() {
        player.pendingDiscontinuity = true
        // adGroupIndex 0 marks an ad, so the requested 2,000,000 is expected with no window offset
        // added.
        dispatch(8, player, update(PlaylistTimeline(arrayOf(child)), PeriodReference("p", 0)))
        assertEquals(2_000_000L, events.last())

        player.maskingWindowIndex = 3
        player.maskingWindowPositionMs = 100
        player.pendingDiscontinuity = true
        // An empty playlist also reports the requested position. It should also reset masking to
        // index -1 and position 0.
        dispatch(8, player, update(PlaylistTimeline(emptyArray()), PeriodReference("q")))
        assertEquals(2_000_000L, events.last())
        assertEquals(-1, player.maskingWindowIndex)
        assertEquals(0L, player.maskingWindowPositionMs)
    }

    @Test
    fun sameDiscontinuityIsNotReportedAgain() {
        player.pendingDiscontinuity = true
        // The previous discontinuity start, 2,000,000, equals the update's requested position. The
        // test expects no new discontinuity and the pending flag cleared.
        player.playbackInfo = PlaybackInfo(child, PeriodReference("p"), 0, 2_000_000)
        dispatch(8, player, update(PlaylistTimeline(arrayOf(child)), PeriodReference("p")))
        assertFalse("discontinuity" in events || player.pendingDiscontinuity)
    }

    @Test
    fun holderCountThatDiffersThrows() {
        assertThrows(IllegalStateException::class.java) {
            // Two children against one holder should fail with IllegalStateException.
            dispatch(8, player, update(PlaylistTimeline(arrayOf(child, child)), PeriodReference("p")))
        }
    }

    @Test
    fun messageIsProcessedEvenWhenItsTargetThrows() {
        // Kind 9 takes the message as its argument, and the target may be null.
        val delivered = PlayerMessage({ type, payload -> events.add(listOf(type, payload)) }, 7, "x")
        dispatch(9, null, delivered)
        assertEquals(listOf(7, "x"), events[0])
        assertTrue(delivered.isDelivered && delivered.isProcessed)

        val failing = PlayerMessage({ _, _ -> throw PlayerException("bad") }, 1, null)
        // A checked PlayerException from the target is expected wrapped in RuntimeException, with
        // the message still marked processed.
        val wrapped = assertThrows(RuntimeException::class.java) { dispatch(9, null, failing) }
        assertTrue(wrapped.cause is PlayerException && failing.isProcessed)

        val other = PlayerMessage({ _, _ -> throw IllegalArgumentException() }, 1, null)
        // An unchecked exception is expected to pass through unwrapped, again with the message
        // marked processed.
        assertThrows(IllegalArgumentException::class.java) { dispatch(9, null, other) }
        assertTrue(other.isProcessed)

        // A canceled message must not reach its target, so events keeps only the first entry.
        dispatch(9, null, PlayerMessage({ _, _ -> events.add("late") }, 2, null).apply { cancel() })
        assertEquals(1, events.size)
    }
}
