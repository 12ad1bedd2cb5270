/*
 * An analytics event that passes its stored EventTime and DecoderCounters to each listener's
 * onVideoDisabled. Every listener gets the same two objects.
 */
package events

import analytics.AnalyticsCollector
import analytics.AnalyticsListener
import decoder.DecoderCounters
import playback.ListenerSet

class DecoderEventAction(
    @JvmField val eventTime: AnalyticsCollector.EventTime,
    @JvmField val counters: DecoderCounters,
    @JvmField val kind: Int,
) : ListenerSet.Event<AnalyticsListener> {
    override fun invoke(listener: AnalyticsListener) = listener.onVideoDisabled(eventTime, counters)
}
