/*
 * Runs one deferred action chosen by an integer kind, using the three objects captured at
 * construction. There are 29 numbered kinds (0 to 28) and a fallback. Each branch casts target,
 * arg1 and arg2 to the types that kind expects. Most branches then pass them to a static helper. A
 * few do the work inline: recording a media format change, loading an emoji config, ending a
 * fragment view transition, handling shared-element callbacks, updating a media period tracker,
 * announcing a new WebRTC track and resolving an SDP promise. The branches share no state other
 * than the four fields, and each run() performs exactly one branch.
 */
package app.runnables

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup

import androidx.emoji2.text.k_2
import androidx.emoji2.text.q_2
import androidx.fragment.app.B0_2
import androidx.fragment.app.p0_2
import androidx.fragment.app.w0_2
import androidx.media3.exoplayer.O_2
import androidx.media3.exoplayer.X_2
import androidx.media3.exoplayer.w_2
import androidx.media3.exoplayer.z_2
import androidx.viewpager2.widget.n_2

import analytics.AnalyticsDispatcher
import analytics.FormatChangedEvent

import callbacks.LoadCallback

import com.appsflyer.internal.AFa1ySDK
import com.appsflyer.internal.AFd1wSDK
import com.appsflyer.internal.AFi1aSDK
import com.appsflyer.internal.AFj1sSDK
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.appevents.iap.InAppPurchaseUtils
import com.facebook.bolts.CancellationToken
import com.facebook.bolts.Task
import com.facebook.bolts.TaskCompletionSource
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.producers.Consumer
import com.facebook.imagepipeline.producers.DelayProducer
import com.facebook.imagepipeline.producers.ProducerContext
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.devsupport.PausedInDebuggerOverlayDialogManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.common.util.BiConsumer
import com.google.common.collect.ImmutableList
import com.google.common.collect.c1_2
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import com.oney.WebRTCModule.C_2
import com.oney.WebRTCModule.T_2
import com.oney.WebRTCModule.WebRTCModule
import com.oney.WebRTCModule.r_2
import com.reactnativepagerview.PagerViewViewManager
import com.uxcam.internals.ln
import com.uxcam.internals.oa
import com.uxcam.internals.wn
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.tracker.ComposeTrackerHelper
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistryImpl
import com.uxcam.screenshot.viewocclusion.ViewRoot

import emoji.EmojiConfigHelper

import platform.PlatformInfo

import source.PeriodId

import startup.BackgroundLoader

import video.VideoEventDispatcher

import java.io.File
import java.util.Timer
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref.ObjectRef

import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

/**
 * Runnable that performs one of several deferred actions, selected by [kind],
 * on the objects it was created with.
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
) : Runnable {
    /**
     * The creator must pair kind with arguments of exactly the expected types. A mismatched or
     * null argument makes the cast throw before any work in that branch is done.
     */
    override fun run() {
        // Any kind outside 0..28, including a negative one, reaches the else branch and is treated
        // as a gesture-tracking request.
        when (kind) {
            0 -> {
                val pager = target as n_2
                val reactContext = arg1 as ThemedReactContext
                val container = arg2 as PagerContainer
                // The pager, the themed context and the container are handed on unchanged, and
                // this branch does nothing else.
                PagerViewViewManager.a(pager, reactContext, container)
            }
            1 -> {
                val dispatcher = target as VideoEventDispatcher
                val format = arg1 as androidx.media3.common.n_2
                val mediaLoadData = arg2 as androidx.media3.exoplayer.g_2
                val listener = dispatcher.listener as w_2
                val sdkInt = PlatformInfo.sdkInt
                val player = listener.a
                // The player's B1 is set to the new format before the analytics event is built, so
                // both reflect the same format.
                player.B1 = format
                val collector = player.v
                // The event time is read once and reused, so the event id argument and the
                // FormatChangedEvent carry the same timestamp.
                val eventTime = collector.currentEventTime()
                // The last constructor argument is passed as the constant 0.
                collector.sendEvent(eventTime, 1017, FormatChangedEvent(eventTime, format, mediaLoadData, 0))
            }
            2 -> {
                val emojiProvider = target as BackgroundLoader
                val initCallback = arg1 as LoadCallback
                val executor = arg2 as ThreadPoolExecutor
                try {
                    // When no config can be created, the elvis operator throws, so that case takes
                    // the same catch path as any other loading failure.
                    val config = EmojiConfigHelper.createConfig(emojiProvider.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = config.b as q_2
                    // The executor is assigned while holding the monitor of loader.d, the same
                    // lock any other code synchronizing on that object takes.
                    synchronized(loader.d) {
                        loader.f = executor
                    }
                    (config.b as androidx.emoji2.text.i).l(k_2(initCallback, executor))
                } catch (t: Throwable) {
                    // Any Throwable thrown while building or starting the load goes to onFailed.
                    // The executor is then shut down, so it accepts no further work after a failed
                    // start.
                    initCallback.onFailed(t)
                    executor.shutdown()
                }
            }
            3 -> {
                val container = target as ViewGroup
                val animatingView = arg1 as View
                val operation = arg2 as androidx.fragment.app.d_2
                // The container's view transition for the animating view is ended first, and only
                // then is the operation passed on through operation.c.a.
                container.endViewTransition(animatingView)
                operation.c.a.c(operation)
            }
            4 -> {
                val inState = target as B0_2
                val outState = arg1 as B0_2
                val manager = arg2 as androidx.fragment.app.m_2
                val inFragment = inState.c
                val outFragment = outState.c
                val isPop = manager.o
                val sharedElements = manager.n
                val transitionImpl = p0_2.a
                // On a pop, the outgoing fragment's enter-transition callback is used. Otherwise,
                // the incoming fragment's callback is used.
                val callback = if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
                // A null callback means nothing happens. Keys and values are copied into new lists
                // in the map's iteration order, so index i of each list comes from the same entry.
                callback?.onSharedElementEnd(ArrayList(sharedElements.keys), ArrayList(sharedElements.values), null)
            }
            5 -> {
                val impl = target as w0_2
                val view = arg1 as View
                val rect = arg2 as Rect
                // Only the view and the rect reach the static call. The cast of target still fails
                // if target is not a w0_2.
                w0_2.j(view, rect)
            }
            6 -> {
                val exoPlayerImpl = target as O_2
                val groups = arg1 as c1_2
                val periodId = arg2 as PeriodId
                val collector: AnalyticsDispatcher = exoPlayerImpl.c
                // The list is read once from groups. Every later step uses this snapshot.
                val list = groups.b()
                val tracker = collector.mediaPeriodQueueTracker
                val player = collector.player
                // The tracker keeps an immutable copy, so later changes to the source list do not
                // change tracker.b.
                tracker.b = ImmutableList.copyOf(list)
                // An empty list leaves e and f at their previous values. A non-empty one sets e to
                // its first element and f to the supplied period id.
                if (!list.isEmpty()) {
                    tracker.e = list[0] as PeriodId
                    tracker.f = periodId
                }
                // d is computed only while it is null, from the player, the copied list, e and
                // tracker.a. Once set, it is kept across later calls.
                if (tracker.d == null) {
                    tracker.d = androidx.appcompat.widget.z_2.f(
                        player,
                        tracker.b as ImmutableList<PeriodId>,
                        tracker.e as PeriodId?,
                        tracker.a as androidx.media3.common.O_2,
                    )
                }
                // This runs on every call, after b, e, f and possibly d have been updated, using
                // the player's n1() value.
                tracker.s((player as z_2).n1())
            }
            7 -> {
                val encoder = target as X_2
                val info = arg1 as Pair<*, *>
                // The pair must hold an Int first and a PeriodId second, or the unpacking below
                // throws.
                val exception = arg2 as Exception
                (encoder.b.i as AnalyticsDispatcher).onSessionError(
                    info.first as Int,
                    info.second as PeriodId,
                    exception,
                )
            }
            8 -> {
                val sdk = target as AFa1ySDK
                val context = arg1 as Context
                val intent = arg2 as Intent
                AFa1ySDK.h(sdk, context, intent)
            }
            9 -> {
                val sdk = target as AFd1wSDK
                val error = arg1 as Throwable
                val responseEvent = arg2 as String
                AFd1wSDK.d(sdk, error, responseEvent)
            }
            10 -> {
                val sdk = target as AFj1sSDK
                val linkGenerator = arg1 as AFi1aSDK
                val listener = arg2 as Runnable
                AFj1sSDK.d(sdk, linkGenerator, listener)
            }
            11 -> {
                // The ObjectRef is a shared mutable holder, so whatever the helper stores in it is
                // visible to everyone holding the same reference.
                val result = target as ObjectRef<String>
                val type = arg1 as InAppPurchaseUtils.BillingClientVersion
                val context = arg2 as Context
                InAppPurchaseAutoLogger.a(result, type, context)
            }
            12 -> {
                val token = target as CancellationToken
                // Generic type arguments are erased. Only TaskCompletionSource and Callable
                // themselves are checked here, not their result types.
                val task = arg1 as TaskCompletionSource<Any?>
                val callable = arg2 as Callable<Any?>
                Task.a(token, task, callable)
            }
            13 -> {
                val delayProducer = target as DelayProducer
                // As with the other generic casts, only the Consumer type is checked at this
                // point.
                val consumer = arg1 as Consumer<CloseableReference<CloseableImage>?>
                val producerContext = arg2 as ProducerContext
                DelayProducer.a(delayProducer, consumer, producerContext)
            }
            14 -> {
                val handler = target as CustomTabLoginMethodHandler
                val request = arg1 as LoginClient.Request
                val extras = arg2 as Bundle
                CustomTabLoginMethodHandler.b(handler, request, extras)
            }
            15 -> {
                val handler = target as NativeAppLoginMethodHandler
                val request = arg1 as LoginClient.Request
                val extras = arg2 as Bundle
                NativeAppLoginMethodHandler.b(handler, request, extras)
            }
            16 -> {
                val taskContext = target as HeadlessJsTaskContext
                val runningConfig = arg1 as HeadlessJsTaskConfig
                val service = arg2 as HeadlessJsTaskService
                HeadlessJsTaskService.a(taskContext, runningConfig, service)
            }
            17 -> {
                val manager = target as ReactInstanceManager
                // Array casts are checked at runtime against the actual element class, unlike the
                // generic casts in other branches.
                val listeners = arg1 as Array<ReactInstanceEventListener>
                val reactContext = arg2 as ReactApplicationContext
                ReactInstanceManager.f(manager, listeners, reactContext)
            }
            18 -> {
                val dialogManager = target as PausedInDebuggerOverlayDialogManager
                val reason = arg1 as String
                val listener = arg2 as DevSupportManager.PausedInDebuggerOverlayCommandListener
                PausedInDebuggerOverlayDialogManager.c(dialogManager, reason, listener)
            }
            19 -> {
                // The map cast checks only that arg2 is a Map. Wrong key or value types surface
                // later, if at all.
                CrashlyticsCore.i(target as CrashlyticsCore, arg1 as Throwable, arg2 as Map<String, String>)
            }
            20 -> {
                // Only the BiConsumer type is checked. Its String and ConfigContainer parameters
                // are not verified.
                val listener = target as BiConsumer<String, ConfigContainer>
                val namespace = arg1 as String
                val configContainer = arg2 as ConfigContainer
                ConfigGetParameterHandler.a(listener, namespace, configContainer)
            }
            21 -> {
                val webRTCModule = target as r_2
                val receiver = arg1 as RtpReceiver
                val streams = arg2 as Array<MediaStream>
                val oldTransceiver =
                    webRTCModule.d.transceivers.find { it.receiver.id() == receiver.id() }
                if (oldTransceiver != null) {
                    val mediaStreamTrack = receiver.track()
                    // g is keyed by track id, so each track is registered at most once. A track
                    // seen again skips straight to building the event.
                    if (!webRTCModule.g.containsKey(mediaStreamTrack.id())) {
                        if (mediaStreamTrack.kind() == MediaStreamTrack.VIDEO_TRACK_KIND) {
                            val registry = webRTCModule.h
                            val videoTrack = mediaStreamTrack as VideoTrack
                            val trackId = videoTrack.id()
                            // An existing adapter for the same track id produces only a warning.
                            // No second sink is attached and no timer is scheduled.
                            if ((registry.adapters as HashMap<String, C_2>).containsKey(trackId)) {
                                Log.w("A0.g", "Attempted to add adapter twice for track ID: $trackId")
                            } else {
                                val adapter = C_2(registry, trackId)
                                androidx.datastore.preferences.protobuf.h_2.B("Created adapter for ", trackId, "A0.g")
                                (registry.adapters as HashMap<String, C_2>).put(trackId, adapter)
                                // The adapter is registered in the map before being added as the
                                // track's sink.
                                videoTrack.addSink(adapter)
                                // The periodic task is scheduled only while adapter.b is false. It
                                // first runs after 3000 ms and then every 1500 ms.
                                if (!adapter.b) {
                                    // Replace any pending check with a fresh periodic one.
                                    synchronized(adapter) {
                                        adapter.a?.cancel()
                                        val task = com.oney.WebRTCModule.B_2(adapter)
                                        adapter.a = task
                                        (registry.timer as Timer).schedule(task, 3000L, 1500L)
                                    }
                                }
                            }
                        }
                        // Audio tracks are recorded here too, even though only video tracks get an
                        // adapter.
                        webRTCModule.g[mediaStreamTrack.id()] = mediaStreamTrack
                    }
                    val params = Arguments.createMap()
                    val streamList = Arguments.createArray()
                    // Each stream is tagged with a reused tag or a new UUID stored in e by stream
                    // id. For example, a stream already seen keeps its old tag, while a new one
                    // gets a fresh random tag.
                    streams.forEach { mediaStream ->
                        var streamReactTag = webRTCModule.e[mediaStream.id] as String?
                        if (streamReactTag == null) {
                            streamReactTag = UUID.randomUUID().toString()
                            webRTCModule.e[mediaStream.id] = streamReactTag
                        }
                        // f maps the tag back to the stream. It is rewritten on every event, so it
                        // always points at the latest MediaStream object.
                        webRTCModule.f[streamReactTag] = mediaStream
                        val sm = Arguments.createMap()
                        sm.putString("streamId", mediaStream.id)
                        sm.putString("streamReactTag", streamReactTag)
                        val trackList = Arguments.createArray()
                        // Video tracks are listed before audio tracks in each stream's "tracks"
                        // array.
                        for (track in mediaStream.videoTracks) {
                            val trackInfo = com.oney.WebRTCModule.z_2.g(webRTCModule.b, track)
                            trackList.pushMap(trackInfo)
                        }
                        for (track in mediaStream.audioTracks) {
                            val trackInfo = com.oney.WebRTCModule.z_2.g(webRTCModule.b, track)
                            trackList.pushMap(trackInfo)
                        }
                        sm.putArray("tracks", trackList)
                        streamList.pushMap(sm)
                    }
                    params.putArray("streams", streamList)

                    val track = com.oney.WebRTCModule.z_2.c(webRTCModule.b, receiver)
                    params.putMap("receiver", track)
                    // The order value comes from webRTCModule.a() at the moment the event is
                    // built.
                    params.putInt("transceiverOrder", webRTCModule.a())
                    val transceiverInfo = com.oney.WebRTCModule.z_2.h(webRTCModule.b, oldTransceiver)
                    params.putMap("transceiver", transceiverInfo)
                    params.putInt("pcId", webRTCModule.b)

                    // The event is sent only after streams, receiver, transceiver and the pcId
                    // taken from webRTCModule.b are all in params.
                    webRTCModule.i.sendEvent("peerConnectionOnTrack", params)
                }
            }
            22 -> {
                WebRTCModule.i(target as WebRTCModule, arg1 as String, arg2 as ReadableArray)
            }
            23 -> {
                val peerConnectionObserver = target as T_2
                val peerConnection = arg1 as PeerConnection
                val promise = arg2 as Promise
                val params = Arguments.createMap()
                val sdpMap = Arguments.createMap()
                val localSdp = peerConnection.localDescription
                // Without a local description, "sdpInfo" is still present but is an empty map.
                if (localSdp != null) {
                    sdpMap.putString("type", localSdp.type.canonicalForm())
                    sdpMap.putString("sdp", localSdp.description)
                }
                params.putMap("sdpInfo", sdpMap)
                val transceiversInfo =
                    WebRTCModule.O(peerConnectionObserver.c, peerConnection)
                params.putArray("transceiversInfo", transceiversInfo)
                // The promise is resolved exactly once, with both "sdpInfo" and "transceiversInfo"
                // filled in.
                promise.resolve(params)
            }
            24 -> {
                // Only the ObjectRef type is checked. The latch inside is passed on as is,
                // together with the separate taskDone latch.
                val countDownLatch = target as ObjectRef<CountDownLatch>
                val registry = arg1 as SensitiveViewRegistryImpl
                val taskDone = arg2 as CountDownLatch
                SensitiveViewRegistryImpl.c(countDownLatch, registry, taskDone)
            }
            25 -> {
                // Only the Function1 type is checked. Its parameter and return types are not
                // verified.
                val lambda = target as Function1<Any?, Unit>
                val registry = arg1 as SensitiveViewRegistryImpl
                val viewRoot = arg2 as ViewRoot
                SensitiveViewRegistryImpl.b(lambda, registry, viewRoot)
            }
            26 -> {
                val networkHttpAdapter = target as String
                val uxNetworkEvent = arg1 as ln
                val context = arg2 as Context
                // The String target is passed first to the static helper, ahead of the event and
                // the context.
                ln.a(networkHttpAdapter, uxNetworkEvent, context)
            }
            27 -> {
                val internalAssetsExporter = target as oa
                val assetList = arg1 as List<String>
                val destinationAssetsFolders = arg2 as Map<String, File>
                // The asset list and the folder map are passed to the exporter's own method, not a
                // static helper.
                internalAssetsExporter.a(assetList, destinationAssetsFolders)
            }
            28 -> {
                val uxBackgroundExportData = target as wn
                val destinationImage = arg1 as String
                val destinationDirectory = arg2 as File
                // The image name and the destination directory go to the instance method a of the
                // export data.
                uxBackgroundExportData.a(destinationImage, destinationDirectory)
            }
            else -> {
                // The fallback branch casts its arguments like any other branch, so a stray kind
                // with unrelated arguments throws here.
                ComposeTrackerHelper.a(
                    target as ViewGroup,
                    arg1 as GestureData,
                    arg2 as Function1<Any?, Unit>,
                )
            }
        }
    }
}
