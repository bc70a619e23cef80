/*
 * Holds up to four untyped arguments and an integer kind, and when run casts them according to
 * that kind and performs one deferred action. Kinds 1 to 14, apart from 11, hand the arguments in
 * order to one method on a library or app class; kinds 0, 11 and 15 do their work inline. Kind 0
 * looks up a transport backend and schedules an event. Kind 11 resolves a WebRTC promise, and kind
 * 15 releases an AudioTrack and updates a shared executor count. Any kind outside 0 to 15 goes to
 * ImageStoreManager, and arguments whose runtime types don't match the casts for their kind fail
 * with ClassCastException inside run.
 */
package dispatch

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Handler
import android.speech.SpeechRecognizer
import audio.ReleaseListener
import backend.TransportFactory
import app.bridge.DeferredTask
import com.appsflyer.internal.AFd1zSDK
import com.appsflyer.internal.AFj1sSDK
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapperV2V4
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapperV5V7
import com.facebook.appevents.iap.InAppPurchaseUtils
import com.facebook.appevents.suggestedevents.ViewOnClickListener
import com.facebook.cache.common.CacheKey
import com.facebook.imagepipeline.cache.BufferedDiskCache
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.devsupport.DefaultDevLoadingViewImplementation
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.modules.camera.ImageStoreManager
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.oney.WebRTCModule.S_2
import com.oney.WebRTCModule.WebRTCModule
import com.uxcam.internals.hb
import com.uxcam.internals.l2_2
import com.uxcam.internals.qj
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistryImpl
import com.uxcam.screenshot.viewocclusion.ViewRoot
import event.Request2
import event.TransportInfo
import expo.modules.speechrecognition.ExpoSpeechRecognitionModule
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import playback.ExecutorHolder
import playback.ReleaseToken
import scheduling.TaskScheduler
import transport.ResultCallback

class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Casting happens here, on whatever thread executes the runnable, so a wrongly typed argument
     * fails there and not where the object was built.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val transport = target as Transport
                val transportInfo = arg1 as TransportInfo
                val backendName = transportInfo.backendName
                val callback = arg2 as ResultCallback
                val request = arg3 as Request2?
                val logger = Transport.logger
                try {
                    // A null lookup means no backend is registered under that name. The error then
                    // goes to the callback as an IllegalArgumentException and is not thrown.
                    val backend = transport.backendRegistry.lookup(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback.onScheduled(IllegalArgumentException(message))
                    } else {
                        // The request may be null and is passed to decorate as is. The decorated
                        // result is what gets wrapped in the scheduled task.
                        val decorated = (backend as TransportFactory).decorate(request)
                        val guard = transport.guard
                        val task = SchedulerTask(transport, 0, transportInfo, decorated)
                        (guard as TaskScheduler).schedule(task)
                        // A null argument reports success, but only that the task was handed to
                        // the scheduler, not that it has run.
                        callback.onScheduled(null)
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                    callback.onScheduled(e)
                }
            }
            1 -> ViewOnClickListener.a(target as JSONObject, arg1 as String, arg2 as ViewOnClickListener, arg3 as String)
            2 -> AFj1sSDK.b(target as AFj1sSDK, arg1 as Context, arg2 as Runnable, arg3 as AFd1zSDK)
            3 -> InAppPurchaseBillingClientWrapperV2V4.c(target as InAppPurchaseBillingClientWrapperV2V4, arg1 as Runnable, arg2 as InAppPurchaseUtils.IAPProductType, arg3 as List<*>)
            4 -> InAppPurchaseBillingClientWrapperV5V7.b(target as InAppPurchaseBillingClientWrapperV5V7, arg1 as Runnable, arg2 as InAppPurchaseUtils.IAPProductType, arg3 as List<*>)
            5 -> BufferedDiskCache.c(target, arg1 as BufferedDiskCache, arg2 as CacheKey, arg3 as EncodedImage)
            6 -> DefaultDevLoadingViewImplementation.a(target as Int?, arg1 as Int?, arg2 as DefaultDevLoadingViewImplementation, arg3 as String)
            7 -> DevSupportManagerBase.k(target as DevSupportManagerBase, arg1 as String, arg2 as File, arg3 as DevSupportManagerBase.CallbackWithBundleLoader)
            8 -> UserMetadata.c(target as UserMetadata, arg1 as String, arg2 as Map<*, *>, arg3 as List<*>)
            9 -> WebRTCModule.G(target as WebRTCModule, arg1 as String, arg2 as ReadableMap, arg3 as Promise)
            10 -> WebRTCModule.t(target as WebRTCModule, arg1 as ReadableMap, arg2 as Callback, arg3 as Callback)
            11 -> {
                val observer = target as S_2
                val description = arg1 as SessionDescription
                val peerConnection = arg2 as PeerConnection?
                val promise = arg3 as Promise
                // Builds a result of the shape {transceiversInfo, sdpInfo: {sdp, type}}, where
                // type is the description type's canonical form, such as "offer".
                val result = Arguments.createMap()
                val sdpInfo = Arguments.createMap()
                sdpInfo.putString("sdp", description.description)
                sdpInfo.putString("type", description.type.canonicalForm())
                // The peer connection may be null and is passed through unchanged, together with
                // the observer's c field.
                result.putArray("transceiversInfo", WebRTCModule.O(observer.c, peerConnection))
                result.putMap("sdpInfo", sdpInfo)
                promise.resolve(result)
            }
            12 -> SensitiveViewRegistryImpl.a(target as Ref.ObjectRef<Bitmap?>, arg1 as SensitiveViewRegistryImpl, arg2 as ViewRoot, arg3 as CountDownLatch)
            13 -> (target as l2_2).a(arg1 as File, arg2 as hb, arg3 as qj)
            // The Ref holders are shared, mutable boxes, so changes the called method makes to
            // them are visible to any code holding the same references.
            14 ->  ExpoSpeechRecognitionModule.c(target as Ref.ObjectRef<SpeechRecognizer>,
                    arg1 as Context,
                    arg2 as Ref.BooleanRef,
                    arg3 as expo.modules.kotlin.Promise
                )
            15 -> run {
                val audioTrack = target as AudioTrack
                val releaseListener = arg1 as ReleaseListener?   // may be null
                val mainHandler = arg2 as Handler?
                val releaseToken = arg3 as ReleaseToken?

                try {
                    // Flushing first discards queued audio that has not played yet, and release
                    // then frees the track's native resources.
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // Because this runs in finally, the listener notification and the count
                    // decrement happen even if flush or release throws. The listener is notified
                    // only when the handler's looper thread is still alive.
                    if (
                        releaseListener != null &&
                        mainHandler!!.looper.thread.isAlive
                    ) {
                        mainHandler.post(DeferredTask(19, releaseListener, releaseToken))
                    }
                    // The shared release executor is shut down once no release is pending
                    synchronized(ExecutorHolder.lock) {
                        // The decrement and the zero check run under the same lock, so only one
                        // release can see zero. For example, two pending releases take the count
                        // from 2 to 1 to 0, and only the second one shuts the executor down.
                        ExecutorHolder.refCount--
                        if (ExecutorHolder.refCount == 0) {
                            ExecutorHolder.executor.shutdown()
                            // Clearing the reference means later code finds no executor instead of
                            // one that has already been shut down.
                            ExecutorHolder.executor = null
                        }
                    }
                }
            }

            else -> ImageStoreManager.a(target as ImageStoreManager, arg1 as String, arg2 as Callback, arg3 as Callback)
        }
    }
}
