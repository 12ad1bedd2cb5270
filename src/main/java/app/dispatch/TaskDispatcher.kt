/*
 * TaskDispatcher is a Runnable that holds a numeric kind and two untyped slots, target and
 * argument, and on run() casts both slots to the types that kind expects and performs one action.
 * The actions include finishing a scheduled job, forwarding video and decoder changes to a
 * player's listeners and analytics collector, applying playback-info updates, delivering player
 * messages, releasing an audio track, completing tasks, posting a message over a JavaScript
 * channel, and loading or saving a token in preferences. The caller must pair each kind with the
 * types that branch expects, because a mismatch only shows up as a ClassCastException when run()
 * executes. The dispatcher keeps no state of its own between runs; every effect lands on the
 * target or on shared static state.
 */
package app.dispatch

import analytics.AnalyticsAction
import analytics.ForwardingReply

import android.app.ApplicationExitInfo
import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.media.AudioTrack
import android.util.Log

import androidx.activity.ComponentActivity

import appcheck.AppCheckToken
import appcheck.TokenController
import appcheck.TokenResult
import appcheck.TokenStorage

import audio.AudioSink

import auth.AuthTokenResult

import backpress.BackPressedDispatcher

import banner.BannerEvent

import channels.MessageChannel

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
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

import core.CompletionValue
import core.ReleaseSignal

import decoder.DecoderCounters
import decoder.ReuseEvaluation

import enums.EnumOrdinals

import events.DecoderEventAction

import fonts.TypefaceCallback

import java.util.Arrays

import lists.ListFactory

import media.PeriodReference

import messaging.EventSink

import org.json.JSONException
import org.json.JSONObject

import persistence.PersistenceCleaner

import playback.Format
import playback.PlaybackInfoUpdate
import playback.PlayerException
import playback.PlayerImpl
import playback.PlayerMessage
import playback.PlaylistTimeline
import playback.Timeline
import playback.VideoSizeChangedEvent

import prefs.PreferenceWriter

import store.StoreCallback
import store.StoreEvent
import store.StoreException

import tokens.TokenListener

import upload.UploadTracker

import util.Diagnostics

import video.VideoEventAction
import video.VideoEventDispatcher
import video.VideoSize

import webview.JavaScriptChannelProxy
import webview.ReplyAction

/**
 * The kind picks the branch in run(), and target and argument are read only there, so the same
 * instance can be run again and repeats the same action on the same objects.
 */
class TaskDispatcher(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : Runnable {

    /**
     * Always builds a kind-3 dispatcher, with the video dispatcher as target and the format as
     * argument.
     */
    constructor(
        dispatcher: VideoEventDispatcher?,
        format: Format?,
        evaluation: ReuseEvaluation?,
    ) : this(3, dispatcher, format)

    /**
     * Casts happen inside each branch, so a wrong pairing of kind and slot types throws from here
     * into whatever thread or executor runs this Runnable.
     */
    override fun run() {
        when (kind) {
            0 -> { // finishes the scheduled job without rescheduling
                val service = target as JobInfoSchedulerService
                // The parameters may be null because the cast is to a nullable type.
                val params = argument as JobParameters?
                service.jobFinished(params, /* wantsReschedule */ false)
            }
            1 -> { // forwards a video size change to the player's listeners
                val holder = (target as VideoEventDispatcher).listener
                val player = holder.player
                // The size may be null and is wrapped unchanged, so listeners must accept an event
                // without a size.
                player.listeners.sendEvent(25, VideoSizeChangedEvent(argument as VideoSize?))
            }
            2 -> { // reports that video decoding was disabled and clears the video format
                val holder = (target as VideoEventDispatcher).listener
                val counters = argument as DecoderCounters
                synchronized(counters) {
                }
                val player = holder.player
                val collector = player.analyticsCollector
                // The event time comes from the period the collector's tracker reports as
                // currently playing, and the cast fails if that period is not a PeriodReference.
                val eventTime = collector.eventTimeFor(collector.periodTracker.playingPeriod as PeriodReference)
                collector.sendEvent(eventTime, 1020, DecoderEventAction(eventTime, counters, 26))
                // The format is cleared only after the event has been sent.
                player.videoFormat = null
            }
            3 -> { // stores the new video format and reports it
                val holder = (target as VideoEventDispatcher).listener
                val format = argument as Format?
                val player = holder.player
                // The format is stored before reporting, so the player already holds the new
                // format when the event goes out.
                player.videoFormat = format
                val collector = player.analyticsCollector
                // Unlike kinds 2 and 11, this uses the collector's reading event time rather than
                // the playing period.
                collector.sendEvent(collector.readingEventTime(), 1017, VideoEventAction(29))
            }
            4 -> {
                Store.a(target as Int?, argument as String?)
            }
            5 -> {
                (target as TypefaceCallback).onTypefaceRetrieved(argument as Typeface?)
            }
            6 -> {
                (target as TokenListener).onToken((argument as TokenResult).token)
            }
            7 -> {
                (target as TokenListener).onToken((argument as AuthTokenResult).token)
            }
            8 -> { // applies a playback info update once all pending operations are acknowledged
                val ed = target as PlayerImpl
                val info = argument as PlaybackInfoUpdate
                // Acknowledgements are subtracted from the player's running count. For example, 3
                // pending minus 2 in this update leaves 1, so the update is held back, and a later
                // update with 1 acknowledgement brings the count to 0 and is applied.
                ed.pendingOperationAcks -= info.operationAcks
                val pendingOps = ed.pendingOperationAcks
                // Discontinuity and play-when-ready reasons are recorded even when the update is
                // deferred, so a later update that brings the count to 0 still reports them.
                if (info.positionDiscontinuity) {
                    ed.pendingDiscontinuityReason = info.discontinuityReason
                    ed.pendingDiscontinuity = true
                }
                if (info.hasPlayWhenReadyChangeReason) {
                    ed.pendingPlayWhenReadyChangeReason = info.playWhenReadyChangeReason
                }
                if (pendingOps == 0) {
                    val newTimeline = info.playbackInfo.timeline
                    // When the timeline goes from non-empty to empty, the masking index is reset
                    // to -1 and the masking position to 0.
                    if (!ed.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        ed.maskingWindowIndex = -1
                        ed.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        // A non-empty timeline must be a PlaylistTimeline, and its child timelines
                        // are matched to media source holders by index.
                        val timelineList: List<*> =
                            Arrays.asList(*(newTimeline as PlaylistTimeline).timelines)
                        // Fails if the child count differs from the holder count, so the loop
                        // below never indexes past either list.
                        Diagnostics.checkState(timelineList.size == ed.mediaSourceHolders.size)
                        for (i in timelineList.indices) {
                            ed.mediaSourceHolders[i].timeline =
                                timelineList[i] as Timeline
                        }
                    }
                    var positionDiscontinuity = false
                    // This starting value is passed on unchanged whenever no discontinuity is
                    // detected.
                    var positionDiscontinuityPositionUs = -9223372036854775807L
                    if (ed.pendingDiscontinuity) {
                        // A pending discontinuity is reported only if the period id changed or the
                        // requested content position differs from where the current discontinuity
                        // started.
                        if (info.playbackInfo.periodId != ed.playbackInfo.periodId ||
                            info.playbackInfo.requestedContentPositionUs !=
                            ed.playbackInfo.discontinuityStartPositionUs
                        ) {
                            positionDiscontinuity = true
                        }
                        if (positionDiscontinuity) {
                            // For an empty timeline or an ad period, the requested position is
                            // used as is. Otherwise the period's offset in its window is added: a
                            // requested 2,000,000 us with positionInWindowUs 500,000 gives
                            // 2,500,000 us.
                            positionDiscontinuityPositionUs =
                                if (newTimeline.isEmpty() || info.playbackInfo.periodId.isAd()) {
                                    info.playbackInfo.requestedContentPositionUs
                                } else {
                                    val periodUid = info.playbackInfo.periodId.periodUid
                                    val requestedPositionUs = info.playbackInfo.requestedContentPositionUs
                                    // Fills the player's reusable period object, which the next
                                    // line reads.
                                    newTimeline.getPeriodByUid(periodUid, ed.period)
                                    requestedPositionUs + ed.period.positionInWindowUs
                                }
                        }
                    }
                    // Cleared whether or not a discontinuity was reported, so a stale flag cannot
                    // carry into the next applied update.
                    ed.pendingDiscontinuity = false
                    ed.updatePlaybackInfo(
                        info.playbackInfo,
                        1,
                        ed.pendingPlayWhenReadyChangeReason,
                        positionDiscontinuity,
                        ed.pendingDiscontinuityReason,
                        positionDiscontinuityPositionUs,
                    )
                }
            }
            9 -> { // delivers a player message and marks it as processed
                val message = argument as PlayerMessage
                try {
                    synchronized(message) {
                        // A canceled message returns before delivery and is never marked
                        // processed. The lock is held only for this check, not while the handler
                        // runs.
                        if (message.isCanceled) return
                    }
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        // Runs in a finally block, so the message is marked processed even when
                        // the handler throws.
                        message.markAsProcessed(true)
                    }
                } catch (e: PlayerException) {
                    Diagnostics.logError(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e,
                    )
                    // The checked PlayerException is logged and then rethrown unchecked, which
                    // ends run() on this thread.
                    throw RuntimeException(e)
                }
            }
            10 -> {
                PreferenceWriter.writeAll(target as PreferenceWriter?, argument as HashMap<*, *>?)
            }
            11 -> { // reports that decoding was disabled
                val holder = (target as VideoEventDispatcher).listener
                val counters = argument as DecoderCounters
                synchronized(counters) {
                }
                val player = holder.player
                val collector = player.analyticsCollector
                val eventTime = collector.eventTimeFor(collector.periodTracker.playingPeriod as PeriodReference)
                collector.sendEvent(eventTime, 1013, AnalyticsAction(5))
            }
            // Flush and release happen first. The finally block then opens the signal and updates
            // the shared release count even if either call throws, including a
            // NullPointerException from a null track.
            12 -> { // releases the audio track and shuts the shared executor down when unused
                val audioTrack = target as AudioTrack?
                val reporter = argument as ReleaseSignal
                try {
                    audioTrack!!.flush()
                    audioTrack.release()
                } finally {
                    reporter.open()
                    synchronized(AudioSink.releaseLock) {
                        // The count is shared by all pending releases under one lock. With two
                        // pending releases, the first run drops it to 1, and the second drops it
                        // to 0, which shuts the executor down and clears the field.
                        AudioSink.pendingReleaseCount--
                        if (AudioSink.pendingReleaseCount == 0) {
                            AudioSink.releaseExecutor.shutdown()
                            AudioSink.releaseExecutor = null
                        }
                    }
                }
            }
            13 -> {
                // trySetResult leaves an already completed task as it is instead of throwing.
                val source = target as TaskCompletionSource<Any?>
                val token = argument as CompletionValue?
                source.trySetResult(token)
            }
            14 -> { // posts a message to the JavaScript channel
                val messages = ReplyAction(1)
                // The channel message is a two-element list: the channel proxy first, then the
                // message text, which must be a non-null String.
                val args = arrayOfNulls<Any>(2)
                val channel = target as JavaScriptChannelProxy
                val api = channel.api
                args[0] = channel
                args[1] = argument as String
                val registrar = api.registrar
                val codec = registrar.messageCodec()
                // The codec and messenger both come from the proxy's API registrar, and the reply
                // is routed through a ForwardingReply wrapping a ReplyAction.
                MessageChannel(
                    registrar.binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                    codec,
                    null,
                ).send(ListFactory.fromArray(args), ForwardingReply(messages, 19))
            }
            15 -> {
                UploadTracker.report(target as UploadTracker?, argument as String?)
            }
            16 -> { // runs the store operation and completes the task with its outcome
                // The task gets a null result only after clearing succeeds. A StoreException fails
                // the task instead, and other exceptions are not caught here.
                val source = argument as TaskCompletionSource<Any?>
                val firestore = target as FirebaseFirestore
                try {
                    PersistenceCleaner.clear(firestore.b, firestore.c, firestore.d)
                    source.setResult(null)
                } catch (e: StoreException) {
                    source.setException(e)
                }
            }
            17 -> {
                val interceptor = target as StoreCallback
                // The owner's sink must be an EventSink; the event is forwarded unchanged and may
                // be null.
                val delegate = interceptor.owner.sink as EventSink
                delegate.send(argument as StoreEvent?)
            }
            18 -> {
                InMobiBanner.a(target as InMobiBanner?, argument as BannerEvent?)
            }
            19 -> {
                val activity = target as ComponentActivity
                val dispatcher = argument as BackPressedDispatcher
                // Registers the back-press dispatcher with the activity through
                // ComponentActivity's static helper.
                ComponentActivity.`_access$addObserverForBackInvoker`(activity, dispatcher)
            }
            20 -> { // restores the stored App Check token and completes the task
                val controller = target as TokenController
                val tag = TokenStorage.logger.tag
                val preferences = controller.storage.preferences
                // Both the type and the token must be present; if either key is missing, nothing
                // is parsed and the cached token stays as it was.
                val tokenType = preferences.get().getString(
                    "com.google.firebase.appcheck.TOKEN_TYPE",
                    null,
                )
                val token = preferences.get()
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var storedToken: AppCheckToken? = null
                if (tokenType != null && token != null) {
                    try {
                        // Only the two known type names map to codes (1 and 2). Any other name
                        // throws, and the catch below handles that.
                        val typeCode = if (tokenType == "DEFAULT_APP_CHECK_TOKEN") {
                            1
                        } else {
                            if (tokenType != "UNKNOWN_APP_CHECK_TOKEN") {
                                throw IllegalArgumentException(
                                    "No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType." +
                                        tokenType,
                                )
                            }
                            2
                        }
                        // The branch taken depends on the ordinal EnumOrdinals returns for the
                        // code: 0 parses the stored value as JSON, and 1 wraps it as a raw token.
                        when (EnumOrdinals.ordinal(typeCode)) {
                            0 -> storedToken = AppCheckToken.fromJson(token)
                            1 -> storedToken = AppCheckToken.fromRawToken(token)
                            else -> Log.e(
                                tag,
                                "Reached unreachable section in #retrieveAppCheckToken()",
                                null,
                            )
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(
                            tag,
                            StringBuilder(
                                "Failed to parse TokenType of stored token  with type [",
                            ).append(tokenType).append("] with exception: ").append(e.message).toString(),
                            null,
                        )
                        // Both keys are removed after a parse failure, so the same bad entry is
                        // not read again on the next restore.
                        preferences.get()
                            .edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE")
                            .apply()
                    }
                }
                // The cached token is replaced only when parsing produced one; otherwise any
                // existing cached token stays.
                if (storedToken != null) {
                    controller.cachedToken = storedToken
                }
                (argument as TaskCompletionSource<Any?>).setResult(null)
            }
            21 -> { // persists the token together with its type
                val storage = (target as TokenController).storage
                val token = argument as AppCheckToken?
                val preferences = storage.preferences
                // A token is stored as JSON with its value, receive time and expiry, and tagged
                // with the DEFAULT type name that kind 20 reads back.
                if (token is AppCheckToken) {
                    val editor = preferences.get().edit()
                    var serialized: String? = null
                    try {
                        val json = JSONObject()
                        json.put("token", token.token)
                        json.put("receivedAt", token.receivedAt)
                        json.put("expiresIn", token.expiresIn)
                        // If building the JSON fails, serialized stays null, and that null is what
                        // gets written under the token key.
                        serialized = json.toString()
                    } catch (e: JSONException) {
                        Log.e("c4.b", "Could not serialize token: " + e.message)
                    }
                    // Token and type are written in one editor and applied together, so a later
                    // restore sees them as a pair.
                    editor.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                        .apply()
                } else {
                    // This branch stores the raw token string under the UNKNOWN type name.
                    preferences.get().edit()
                        .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token!!.token)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                        .apply()
                }
            }
            22 -> {
                A7_2.a(target, argument as A7_2?)
            }
            23 -> {
                E0_2.a(target as Context?, argument as E0_2?)
            }
            24 -> {
                E0_2.a(target as E0_2?, argument as JSONObject?)
            }
            25 -> {
                E0_2.a(target as E0_2?, argument as Xb?)
            }
            26 -> {
                H5_2.a(target as H5_2?, argument as m8_2?)
            }
            27 -> {
                M5.a(target as M5?, argument as R1?)
            }
            28 -> {
                N8_2.a(target as b8_2?, argument as e8_2?)
            }
            else -> {
                // Every kind outside 0 to 28, including negative values, falls through to this
                // branch, so an unrecognized kind still casts target and argument instead of being
                // ignored.
                O0_2.a(target as O0_2?, argument as ApplicationExitInfo?)
            }
        }
    }
}
