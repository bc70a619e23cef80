/*
 * Registers a one-shot pre-draw listener on a window's decor view to start a PixelCopy capture
 * attempt, sharing state with sibling callbacks through Ref holders. Given a view, it drops any
 * earlier registration, builds a PixelCopyPreDrawListener that carries the capture context,
 * records it in pendingPreDraw and forces a redraw. A null view or a dead observer instead
 * schedules a next-frame retry that calls registerPreDraw again. Each path first checks that the
 * continuation is still active, so nothing new is registered after the capture has completed or
 * been cancelled.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.Choreographer
import android.view.View
import android.view.Window

import com.uxcam.screenshot.capture.FrameCaptureRequest

import kotlinx.coroutines.CancellableContinuation

/**
 * Registers the ViewTreeObserver.OnPreDrawListener on the decor view.
 * Falls back to a Choreographer frame retry if the view is null or its observer is dead.
 */
internal class PixelCopyDecorViewCallback(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val pendingPreDraw: kotlin.jvm.internal.Ref.ObjectRef<PendingPreDraw?>,
    private val pendingPreDrawRetry: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val registerPreDraw: kotlin.jvm.internal.Ref.ObjectRef<((View?) -> Unit)?>,
    private val window: Window,
    private val request: FrameCaptureRequest,
    private val destinationBitmap: Bitmap,
    private val attemptCount: kotlin.jvm.internal.Ref.IntRef,
    private val pipeline: PixelCopyCapturePipeline,
    private val pendingFrameCallback: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val maxAttempts: Int,
    private val callbackStartTime: Long,
    private val attemptCapture: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
) : (View?) -> Unit {
    override fun invoke(view: View?) {
        if (!continuation.isActive) return
        // Releases the earlier pending registration through its remove() and forgets it, so
        // pendingPreDraw never points at a stale listener.
        pendingPreDraw.element?.remove()
        pendingPreDraw.element = null
        if (view == null) {
            schedulePreDrawRetry(
                continuation,
                pendingPreDrawRetry,
                registerPreDraw,
                window,
                "decor_view_null",
            )
            return
        }
        val observer = view.viewTreeObserver
        // Adding a listener to a dead observer throws, so the retry fetches the decor view again,
        // and its observer may be alive.
        if (!observer.isAlive) {
            schedulePreDrawRetry(
                continuation,
                pendingPreDrawRetry,
                registerPreDraw,
                window,
                "observer_dead",
            )
            return
        }
        val listener =
            PixelCopyPreDrawListener(
                continuation = continuation,
                observer = observer,
                pendingPreDraw = pendingPreDraw,
                request = request,
                destinationBitmap = destinationBitmap,
                attemptCount = attemptCount,
                pipeline = pipeline,
                pendingFrameCallback = pendingFrameCallback,
                maxAttempts = maxAttempts,
                callbackStartTime = callbackStartTime,
                attemptCapture = attemptCapture,
                window = window,
            )
        // Recorded before the listener is added, so cleanup can find it even if the capture ends
        // before the next pre-draw pass.
        pendingPreDraw.element = PendingPreDraw(view, listener)
        observer.addOnPreDrawListener(listener)
        // Requests a redraw on the next animation frame, so onPreDraw fires even when nothing else
        // invalidates the view.
        view.postInvalidateOnAnimation()
    }

    /**
     * Replaces any pending retry with one on the next frame that registers again with the current
     * decor view. The reason is only a tag.
     */
    private fun schedulePreDrawRetry(
        continuation: CancellableContinuation<PixelCopyCapturePayload>,
        pendingPreDrawRetry: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
        registerPreDraw: kotlin.jvm.internal.Ref.ObjectRef<((View?) -> Unit)?>,
        window: Window,
        reason: String,
    ) {
        if (!continuation.isActive) return
        pendingPreDrawRetry.element?.let { Choreographer.getInstance().removeFrameCallback(it) }
        val retryCallback = Choreographer.FrameCallback {
            pendingPreDrawRetry.element = null
            // peekDecorView can return null before the decor exists; decorView then creates it, so
            // the retry always passes a view.
            if (continuation.isActive) registerPreDraw.element?.invoke(window.peekDecorView() ?: window.decorView)
        }
        pendingPreDrawRetry.element = retryCallback
        Choreographer.getInstance().postFrameCallback(retryCallback)
    }
}
