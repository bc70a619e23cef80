/*
 * Runs once on the decor view's next pre-draw pass to gather occlusion measurements before a
 * PixelCopy capture. It unregisters itself, rejects a bitmap whose orientation no longer matches
 * the display, snapshots native occlusion rects synchronously and starts collecting WebView rects
 * asynchronously. It then hands both to the pipeline's lite measurement, whose result goes to a
 * PixelCopyFrameCallback posted for the next Choreographer frame. Failures either retry through
 * attemptCapture with a growing delay or resume the continuation with a Failure payload.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.Choreographer
import android.view.ViewTreeObserver
import android.view.Window

import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.OcclusionSnapshot

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PixelCopyPreDrawListener(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val observer: ViewTreeObserver,
    private val pendingPreDraw: kotlin.jvm.internal.Ref.ObjectRef<PendingPreDraw?>,
    private val request: FrameCaptureRequest,
    private val destinationBitmap: Bitmap,
    private val attemptCount: kotlin.jvm.internal.Ref.IntRef,
    private val pipeline: PixelCopyCapturePipeline,
    private val pendingFrameCallback: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val maxAttempts: Int,
    private val callbackStartTime: Long,
    private val attemptCapture: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
    private val window: Window,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (continuation.isActive) {
            try {
                // Removal is guarded and its exceptions ignored, so a failed removal cannot stop
                // the capture from going ahead.
                if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                }
            } catch (_: Exception) {
            }
            // The listener is already detached, so the pending record is cleared to keep cleanup
            // from removing it a second time.
            pendingPreDraw.element = null

            // --- Measurement Collection (on main thread) ---
            try {
                val displayMetrics = request.activity.resources.displayMetrics
                val bitmapW = destinationBitmap.width
                val bitmapH = destinationBitmap.height
                val displayW = displayMetrics.widthPixels
                val displayH = displayMetrics.heightPixels

                // Example: a 1080x2400 bitmap against a 2400x1080 display gives false != true,
                // which means the bitmap was sized before a rotation. A zero display size skips
                // the check.
                if (displayW > 0 && displayH > 0 &&
                    bitmapW > bitmapH != displayW > displayH
                ) {
                    if (continuation.isActive) {
                        continuation.resume(PixelCopyCapturePayload(PixelCopyResult.Failure(
                                PixelCopyException(
                                    "Bitmap dimensions stale after rotation: " +
                                        "bitmap=${bitmapW}x$bitmapH " +
                                        "display=${displayW}x$displayH",
                                ),
                                -1,
                                attemptCount.element,
                            ), imageBitmap = null))
                    }
                    // Returning true lets the current draw proceed; this capture ends here without
                    // a retry.
                    return true
                }

                val beforeNativeRects: OcclusionSnapshot? =
                    try {
                        // A missing or failing provider yields null, and measurement continues
                        // without native rects.
                        request.occlusionSnapshotProvider?.captureNativeRectsSync(request)
                    } catch (_: Exception) {
                        null
                    }

                val webViewRectsFuture: Deferred<List<OcclusionRect>?>? =
                    try {
                        // Main.immediate runs the block at once when already on the main thread,
                        // so the provider call starts now and its result is awaited later through
                        // the Deferred.
                        CoroutineScope(Dispatchers.Main.immediate).async {
                            suspendCancellableCoroutine<List<OcclusionRect>> { cont ->
                                val provider = request.occlusionSnapshotProvider
                                if (provider != null) {
                                    provider.captureWebViewRectsAsync(request) { rects ->
                                        if (cont.isActive) cont.resume(rects)
                                    }
                                } else if (cont.isActive) {
                                    // With no provider, the Deferred completes with an empty list
                                    // instead of hanging.
                                    cont.resume(emptyList())
                                }
                            }
                        }
                    } catch (_: Exception) {
                        null
                    }

                // Built while this pre-draw pass still sees the current view state; the WebView
                // rects may still be pending inside the Deferred.
                val measurement = pipeline.collectFrameMeasurementLiteOnMain(
                    request, beforeNativeRects, webViewRectsFuture,
                )
                val choreographer = Choreographer.getInstance()
                val frameCallback = PixelCopyFrameCallback(
                    continuation = continuation,
                    pipeline = pipeline,
                    measurement = measurement,
                    request = request,
                    callbackStartTime = callbackStartTime,
                    attemptCount = attemptCount,
                    maxAttempts = maxAttempts,
                    attemptCapture = attemptCapture,
                    window = window,
                    destinationBitmap = destinationBitmap,
                )
                // Stored so that frame-sync cleanup can reach the callback if the capture ends
                // before the frame arrives.
                pendingFrameCallback.element = frameCallback

                // Hand the collected measurement to a callback on the next frame.
                choreographer.postFrameCallback(frameCallback)
            } catch (e: Exception) {
                // The delay grows linearly: after attempt 3 the next attempt runs 150 ms later on
                // the pipeline handler.
                if (attemptCount.element < maxAttempts) {
                    pipeline.handler.postDelayed(
                        PixelCopyRetryRunnable(attemptCapture),
                        attemptCount.element * 50L,
                    )
                } else {
                    val pixelCopyException = PixelCopyException(
                        message = "Measurement collection failed after ${attemptCount.element} attempts: ${e.message}",
                        cause = e,
                    )
                    // Once attempts are used up, the error is reported in the payload with no
                    // bitmap.
                    continuation.resume(
                        PixelCopyCapturePayload(
                            result =
                                PixelCopyResult.Failure(
                                    error = pixelCopyException,
                                    status = -1,
                                    attempts = attemptCount.element,
                                ),
                            imageBitmap = null,
                        ),
                    )
                }
            }
        }
        // Always true, so this listener never cancels the draw.
        return true
    }
}
