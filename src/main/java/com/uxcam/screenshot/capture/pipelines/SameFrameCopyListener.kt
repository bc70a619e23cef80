/*
 * Handles the end of one PixelCopy request and settles a suspended capture with a
 * PixelCopyCapturePayload. A failed copy, or an exception while finishing a successful one, runs
 * the shared attemptCapture callback again until attemptCount reaches maxAttempts, and then
 * resumes with a Failure. On success it attaches WebView rects to the snapshot, taking fresh rects
 * or the pipeline's cached ones. It then adds scroll ancestry and, if enabled, scroll
 * compensation, and resumes with the bitmap.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import com.uxcam.screenshot.capture.FrameCaptureRequest
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Ref cells are read when the callback fires, so the listener sees the counter and callback
 * values set after it was built.
 */
private class SameFrameCopyListener(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val measurement: FrameMeasurement,
    private val pipeline: PixelCopyCapturePipeline,
    private val request: FrameCaptureRequest,
    private val attemptCount: Ref.IntRef,
    private val maxAttempts: Int,
    private val destinationBitmap: Bitmap,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // Once the continuation has been resumed or cancelled, a second resume would throw, so
        // late callbacks are dropped.
        if (!continuation.isActive) return
        if (copyResult != PixelCopy.SUCCESS) {
            if (attemptCount.element < maxAttempts) {
                // Linear backoff on the pipeline handler: if attemptCount is 2, the next try runs
                // after 100 ms. The counter itself is not changed here.
                pipeline.handler.postDelayed(
                    /* runnable = */ {
                        (attemptCapture.element
                            ?: throw UninitializedPropertyAccessException("lateinit property attemptCapture has not been initialized")).invoke()
                    },
                    /* delayMillis = */ attemptCount.element * 50L
                )
            } else {
                // copyResult is the raw PixelCopy status code, and it is kept in both the message
                // and the Failure.
                val exception = PixelCopyException("PixelCopy failed after ${attemptCount.element} attempts: $copyResult")
                continuation.resume(
                    PixelCopyCapturePayload(
                        result = PixelCopyResult.Failure(exception, copyResult, attemptCount.element),
                        snapshot = null
                    )
                )
            }
            return
        }
        // Finishing the capture suspends, so it runs in a main-thread coroutine. Immediate
        // dispatch starts it without a re-post when the callback is already on main.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // Checked again because the continuation may be cancelled before this coroutine
            // starts.
            if (!continuation.isActive) return@launch
            try {
                val finalizeStart = SystemClock.uptimeMillis()
                // Waits at most 300 ms for the WebView scan. A timeout or a missing scan gives
                // null, which the logic below treats like an empty result.
                val collectedRects = measurement.webViewDeferred?.let { deferred ->
                    withTimeoutOrNull(300L) { deferred.await() }
                }
                // Fresh non-empty rects replace the cache. Otherwise cached rects are reused only
                // while isCacheValidForCurrentHierarchy accepts the request. A rejected cache is
                // cleared so later captures skip it.
                val validatedWebViewRects = when {
                    !collectedRects.isNullOrEmpty() -> {
                        pipeline.lastWebViewRects = collectedRects
                        pipeline.lastWebViewIds = collectedRects.map { it.webViewId }.toSet()
                        Log.d("PixelCopyCapture", "Cached WebView rects for ${pipeline.lastWebViewIds?.size} WebView(s)")
                        collectedRects
                    }
                    pipeline.lastWebViewRects != null && pipeline.isCacheValidForCurrentHierarchy(request) -> {
                        Log.d("PixelCopyCapture", "WebView scan failed, using cached rects (${pipeline.lastWebViewRects?.size} WebViews, validated)")
                        pipeline.lastWebViewRects
                    }
                    pipeline.lastWebViewRects != null -> {
                        Log.d("PixelCopyCapture", "WebView hierarchy changed, invalidating cache")
                        pipeline.lastWebViewRects = null
                        pipeline.lastWebViewIds = null
                        null
                    }
                    else -> null
                }
                // Without a snapshot there is nothing to attach rects to, so the result stays
                // null.
                val finalizedSnapshot = measurement.snapshot?.let { snapshot ->
                    if (validatedWebViewRects != null) snapshot.copy(webViewRects = validatedWebViewRects) else snapshot
                }
                // A failed ancestry scan falls back to an empty map instead of failing the capture.
                val scrollableAncestry = if (finalizedSnapshot != null) {
                    try {
                        pipeline.computeScrollableAncestryForSnapshot(finalizedSnapshot)
                    } catch (ancestryError: Exception) {
                        emptyMap()
                    }
                } else {
                    emptyMap()
                }
                val measuredFrame = measurement.copy(
                    snapshot = finalizedSnapshot,
                    scrollableAncestry = scrollableAncestry
                )
                // finalizeStart was taken before the WebView wait and is passed as the capture
                // start time.
                val compensationResult = if (pipeline.config.enableScrollDeltaCompensation) {
                    pipeline.applyScrollCompensationOnMain(
                        frame = measuredFrame,
                        request = request,
                        captureStartMs = finalizeStart
                    )
                } else {
                    // With compensation disabled, the snapshot is wrapped unchanged with 0f and
                    // false.
                    CompensationResult(measuredFrame.snapshot, 0f, false)
                }

                // A recapture is posted with no delay, and only while attempts remain. Once
                // attempts run out, the compensated snapshot is returned as a success anyway.
                if (compensationResult.requiresRecapture && attemptCount.element < maxAttempts) {
                    pipeline.handler.post {
                        (attemptCapture.element
                            ?: throw UninitializedPropertyAccessException("lateinit property attemptCapture has not been initialized")).invoke()
                    }
                    return@launch
                }

                continuation.resume(
                    PixelCopyCapturePayload(
                        result = PixelCopyResult.Success(destinationBitmap),
                        snapshot = compensationResult.snapshot
                    )
                )
            } catch (error: Exception) {
                // Errors during post-processing use the same backoff and attempt limit as copy
                // failures.
                if (attemptCount.element < maxAttempts) {
                    pipeline.handler.postDelayed(
                        /* runnable = */ {
                            (attemptCapture.element
                                ?: throw UninitializedPropertyAccessException("lateinit property attemptCapture has not been initialized")).invoke()
                        },
                        /* delayMillis = */ attemptCount.element * 50L
                    )
                } else {
                    val exception = PixelCopyException(
                        "PixelCopy post-processing failed after ${attemptCount.element} attempts: ${error.message}",
                        error
                    )
                    // The copy itself succeeded here, so the code passed is 0, which matches
                    // PixelCopy.SUCCESS. The original error is kept as the exception's cause.
                    continuation.resume(
                        PixelCopyCapturePayload(
                            result = PixelCopyResult.Failure(exception, 0, attemptCount.element),
                            snapshot = null
                        )
                    )
                }
            }
        }
    }
}
