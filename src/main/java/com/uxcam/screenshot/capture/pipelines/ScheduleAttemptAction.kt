/*
 * Starts one capture attempt by counting it and then posting registration of the pre-draw listener
 * to the main handler. If posting throws and attempts remain, it retries through attemptCapture
 * after attemptCount × 50 ms on the pipeline handler. Otherwise it resumes the continuation with a
 * scheduling Failure.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import android.view.View
import android.view.Window

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ScheduleAttemptAction(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val attemptCount: kotlin.jvm.internal.Ref.IntRef,
    private val mainHandler: Handler,
    private val maxAttempts: Int,
    private val pipeline: PixelCopyCapturePipeline,
    private val registerPreDraw: kotlin.jvm.internal.Ref.ObjectRef<((View?) -> Unit)?>,
    private val window: Window,
    private val attemptCapture: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        if (!continuation.isActive) return
        // Incremented before posting, so the first attempt counts as 1 and retry delays use the
        // updated value.
        attemptCount.element += 1
        try {
            mainHandler.post(RegisterPreDrawTask(registerPreDraw, window))
        } catch (e: Exception) {
            if (!continuation.isActive) return
            // With maxAttempts 3, failures on attempts 1 and 2 retry after 50 and 100 ms; a
            // failure on attempt 3 is final.
            if (attemptCount.element < maxAttempts) {
                pipeline.handler.postDelayed(
                    AttemptCaptureTask(attemptCapture),
                    attemptCount.element * 50L,
                )
                return
            }
            val pixelCopyException = PixelCopyException(
                message = "PixelCopy scheduling failed after ${attemptCount.element} attempts: ${e.message}",
                cause = e,
            )
            continuation.resume(PixelCopyCapturePayload(PixelCopyResult.Failure(
                exception = pixelCopyException,
                errorCode = -1,
                attemptCount = attemptCount.element,
            ), snapshot = null))
            return
        }
    }
}
