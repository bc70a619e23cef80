/*
 * Runs on a Choreographer frame to decide whether to issue the PixelCopy now or later. When
 * velocity gating is enabled, it compares the scroll positions measured earlier with the current
 * ones. Fast scrolling within the gating timeout records a dropped frame and reposts the shared
 * attempt lambda through the pipeline handler. Otherwise it hands off to
 * requestPixelCopySameFrame. Exceptions are retried with growing delays until maxAttempts is
 * reached, and then the continuation ends with a failure payload.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Choreographer
import android.view.Window

import com.uxcam.screenshot.capture.FrameCaptureRequest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

/**
 * Choreographer frame callback that gates the PixelCopy request on scroll velocity and
 * retries or fails the capture when scheduling throws.
 */
internal class PixelCopyFrameCallback(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val pipeline: PixelCopyCapturePipeline,
    private val measurement: FrameMeasurement,
    private val request: FrameCaptureRequest,
    private val callbackStartTime: Long,
    private val attemptCount: Ref.IntRef,
    private val maxAttempts: Int,
    private val attemptCapture: Ref.ObjectRef<(() -> Unit)?>,
    private val window: Window,
    private val destinationBitmap: Bitmap?,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // A continuation that is cancelled or already resumed needs no capture, so the frame is
        // ignored.
        if (!continuation.isActive) return

        @Suppress("TooGenericExceptionCaught")
        try {
            if (pipeline.config.enableVelocityGating) {
                val nowMs = SystemClock.uptimeMillis()
                var elapsedMs = nowMs - measurement.measuredAtMs
                // The interval is clamped to at least 1 ms so the velocity computation always gets
                // a positive elapsed time; a measurement taken in the same millisecond yields 1.
                if (elapsedMs < 1L) elapsedMs = 1L
                val currentScrollPositions =
                    try {
                        pipeline.captureScrollPositions(request.viewRoots)
                    } catch (_: Exception) {
                        // A failed scroll read falls back to an empty map instead of sending the
                        // whole frame into the retry path below.
                        emptyMap()
                    }
                val velocityPxPerMs =
                    pipeline.computeMaxScrollVelocityPxPerMs(
                        measurement.beforeScrollPositions,
                        currentScrollPositions,
                        elapsedMs,
                    )
                // This is measured from callbackStartTime, so once gatingTimeoutMs has passed the
                // capture goes ahead even while scrolling continues.
                val withinTimeout = (nowMs - callbackStartTime) < pipeline.config.gatingTimeoutMs

                if (velocityPxPerMs > pipeline.config.velocityThresholdPxPerMs && withinTimeout) {
                    pipeline.telemetry.recordFrameDropped("velocity_gate", velocityPxPerMs)
                    // This reposts immediately with no delay, and this path does not change
                    // attemptCount itself.
                    pipeline.handler.post(AttemptCaptureRunnable(attemptCapture))
                    return
                }
            }
            pipeline.requestPixelCopySameFrame(
                continuation = continuation,
                window = window,
                destinationBitmap = destinationBitmap,
                attemptCount = attemptCount,
                maxAttempts = maxAttempts,
                request = request,
                attemptCapture = attemptCapture,
                measurement = measurement,
            )
        } catch (error: Exception) {
            // The backoff is linear at 50 ms times attemptCount, so an attemptCount of 2 waits 100
            // ms.
            if (attemptCount.element < maxAttempts) {
                pipeline.handler.postDelayed(
                    AttemptCaptureRunnable(attemptCapture),
                    50L * attemptCount.element,
                )
            } else {
                val schedulingError = PixelCopyException(
                    "Frame-synchronized scheduling failed after ${attemptCount.element} attempts: " +
                        error.message,
                    error
                )
                // The failure is delivered as a successful Result holding PixelCopyResult.Failure
                // with errorCode -1, so the awaiting coroutine receives a payload and not an
                // exception.
                continuation.resumeWith(
                    Result.success(
                        PixelCopyCapturePayload(
                            result = PixelCopyResult.Failure(
                                exception = schedulingError,
                                errorCode = -1,
                                attemptCount = attemptCount.element,
                            ),
                            snapshot = null,
                        ),
                    ),
                )
            }
        }
    }
}
