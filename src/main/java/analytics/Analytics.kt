/*
 * Records when analytics events happen and passes them to listeners. PlayerImpl writes the current
 * period into the shared PeriodTracker. readingEventTime then stamps an event with the reading
 * period. sendEvent stores that stamp under the event's flag and passes the event through a
 * ListenerSet to every AnalyticsListener.
 */
package analytics

import android.os.SystemClock
import channels.MessageChannel
import decoder.DecoderCounters
import media.PeriodReference
import playback.ListenerSet
import webview.ReplyAction

class AnalyticsCollector {
    @JvmField val periodTracker = PeriodTracker()
    @JvmField val listeners = ListenerSet<AnalyticsListener>()
    @JvmField val eventTimes = HashMap<Int, EventTime>()

    /**
     * elapsedRealtime counts from boot and keeps counting in deep sleep, so two stamps can be
     * subtracted safely.
     */
    fun eventTimeFor(period: PeriodReference?) = EventTime(SystemClock.elapsedRealtime(), period)

    fun readingEventTime() = eventTimeFor(periodTracker.readingPeriod)

    fun sendEvent(eventTime: EventTime, eventFlag: Int, event: ListenerSet.Event<AnalyticsListener>) {
        // The time is stored before listeners run, so a listener that reads eventTimes already
        // sees this event. A repeated flag overwrites the earlier time.
        eventTimes[eventFlag] = eventTime
        listeners.sendEvent(eventFlag, event)
    }

    class PeriodTracker {
        @JvmField var playingPeriod: PeriodReference? = null
        @JvmField var readingPeriod: PeriodReference? = null
    }

    class EventTime(@JvmField val realtimeMs: Long, @JvmField val period: PeriodReference?)
}

interface AnalyticsListener {
    fun onDecoderDisabled() {}

    fun onVideoInputFormatChanged() {}

    fun onVideoDisabled(eventTime: AnalyticsCollector.EventTime, counters: DecoderCounters) {}
}

class AnalyticsAction(@JvmField val kind: Int) : ListenerSet.Event<AnalyticsListener> {
    override fun invoke(listener: AnalyticsListener) = listener.onDecoderDisabled()
}

class ForwardingReply(@JvmField val callback: ReplyAction, @JvmField val kind: Int) : MessageChannel.Reply {
    override fun reply(reply: Any?) = callback.invoke(reply)
}
