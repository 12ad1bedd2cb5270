/*
 * VideoEventAction calls onVideoInputFormatChanged. VideoEventDispatcher leads to PlayerImpl
 * through ComponentListener, which is how dispatched video events reach the player.
 */
package video

import analytics.AnalyticsListener
import playback.ListenerSet
import playback.PlayerImpl

class VideoEventAction(@JvmField val kind: Int) : ListenerSet.Event<AnalyticsListener> {
    override fun invoke(listener: AnalyticsListener) = listener.onVideoInputFormatChanged()
}

class VideoEventDispatcher(@JvmField val listener: PlayerImpl.ComponentListener)

class VideoSize
