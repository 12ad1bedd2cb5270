/*
 * Holds playback state and passes it to listeners. PlayerImpl keeps the current PlaybackInfo and
 * feeds its period into the shared AnalyticsCollector tracker. updatePlaybackInfo swaps in new
 * info and notifies PlayerListeners through a ListenerSet. Timelines are flat lists of Periods,
 * and PlaylistTimeline joins its children's periods in order. PlayerMessage tracks whether a
 * message was delivered, processed or canceled, under its own monitor.
 */
package playback

import analytics.AnalyticsCollector
import media.PeriodReference
import video.VideoSize

class ListenerSet<T> {
    private val listeners = ArrayList<T>()

    fun add(listener: T) {
        listeners.add(listener)
    }

    /**
     * Listeners run in the order they were added. An exception from one stops the rest.
     */
    fun sendEvent(eventFlag: Int, event: Event<T>) {
        for (listener in listeners) {
            event.invoke(listener)
        }
    }

    fun interface Event<T> {
        fun invoke(listener: T)
    }
}

interface PlayerListener {
    fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    fun onPositionDiscontinuity(reason: Int, positionUs: Long) {}

    fun onVideoSizeChanged(videoSize: VideoSize?) {}
}

class VideoSizeChangedEvent(@JvmField val videoSize: VideoSize?) : ListenerSet.Event<PlayerListener> {
    override fun invoke(listener: PlayerListener) = listener.onVideoSizeChanged(videoSize)
}

class Format

open class Timeline(@JvmField val periods: List<Period>) {
    fun isEmpty() = periods.isEmpty()

    /**
     * The found period is copied into the caller's Period, so one object can be reused across
     * lookups.
     */
    fun getPeriodByUid(uid: Any?, period: Period): Period {
        // A uid that no period has makes first throw NoSuchElementException.
        val found = periods.first { it.uid == uid }
        period.uid = found.uid
        period.positionInWindowUs = found.positionInWindowUs
        return period
    }
}

/**
 * Child periods are joined in order. Two children of one period each give a two-period timeline.
 */
class PlaylistTimeline(@JvmField val timelines: Array<Timeline>) : Timeline(timelines.flatMap { it.periods })

class Period(@JvmField var uid: Any? = null, @JvmField var positionInWindowUs: Long = 0)

class MediaSourceHolder(@JvmField var timeline: Timeline)

class PlaybackInfo(
    @JvmField val timeline: Timeline,
    @JvmField val periodId: PeriodReference,
    @JvmField val requestedContentPositionUs: Long,
    @JvmField val discontinuityStartPositionUs: Long,
)

/**
 * Collects one update's acknowledgement count, plus any discontinuity and play-when-ready reason,
 * for the player to apply.
 */
class PlaybackInfoUpdate(@JvmField val playbackInfo: PlaybackInfo) {
    @JvmField var operationAcks = 0
    @JvmField var positionDiscontinuity = false
    @JvmField var discontinuityReason = 0
    @JvmField var hasPlayWhenReadyChangeReason = false
    @JvmField var playWhenReadyChangeReason = 0
}

/**
 * The pending fields build up partial updates until their acknowledgements are counted. A
 * maskingWindowIndex of -1 and a position of 0 mean no masking is active.
 */
class PlayerImpl(@JvmField var playbackInfo: PlaybackInfo) {
    @JvmField val listeners = ListenerSet<PlayerListener>()
    @JvmField val analyticsCollector = AnalyticsCollector()
    @JvmField val mediaSourceHolders = ArrayList<MediaSourceHolder>()
    @JvmField val period = Period()
    @JvmField var videoFormat: Format? = null
    @JvmField var pendingOperationAcks = 0
    @JvmField var pendingDiscontinuity = false
    @JvmField var pendingDiscontinuityReason = 0
    @JvmField var pendingPlayWhenReadyChangeReason = 0
    @JvmField var maskingWindowIndex = -1
    @JvmField var maskingWindowPositionMs = 0L

    /**
     * The new info is stored, and the tracker updated, before any listener runs. A listener
     * therefore reads the new state and period.
     */
    fun updatePlaybackInfo(
        playbackInfo: PlaybackInfo,
        timelineChangeReason: Int,
        playWhenReadyChangeReason: Int,
        positionDiscontinuity: Boolean,
        discontinuityReason: Int,
        discontinuityPositionUs: Long,
    ) {
        val previous = this.playbackInfo
        this.playbackInfo = playbackInfo
        // Both periods are set to the same reference, so readingEventTime stamps events with the
        // period just applied.
        analyticsCollector.periodTracker.playingPeriod = playbackInfo.periodId
        analyticsCollector.periodTracker.readingPeriod = playbackInfo.periodId
        // Timelines are compared by identity, so a new Timeline object with equal periods still
        // counts as a change. The timeline event always comes before the discontinuity event.
        if (previous.timeline !== playbackInfo.timeline) {
            listeners.sendEvent(0) { it.onTimelineChanged(playbackInfo.timeline, timelineChangeReason) }
        }
        if (positionDiscontinuity) {
            listeners.sendEvent(11) { it.onPositionDiscontinuity(discontinuityReason, discontinuityPositionUs) }
        }
    }

    class ComponentListener(@JvmField val player: PlayerImpl)
}

class PlayerMessage(@JvmField val target: Target, @JvmField val type: Int, @JvmField val payload: Any?) {
    @JvmField var isDelivered = false
    @JvmField var isProcessed = false
    @JvmField var isCanceled = false

    @Synchronized
    fun markAsProcessed(isDelivered: Boolean) {
        // The or keeps delivered true once any call has set it, so a later call with false cannot
        // undo it.
        this.isDelivered = this.isDelivered or isDelivered
        isProcessed = true
    }

    /**
     * markAsProcessed locks the same monitor again, which Java allows, so cancel and processing
     * cannot interleave.
     */
    @Synchronized
    fun cancel() {
        isCanceled = true
        markAsProcessed(false)
    }

    fun interface Target {
        fun handleMessage(messageType: Int, payload: Any?)
    }
}

class PlayerException(message: String) : Exception(message)
