package com.uxcam.screenshot.capture.pipelines

/**
 * Runnable that re-runs the shared capture-attempt function, which must already be assigned.
 */
internal class RequestSameFrameRetryTask(
    private val attemptCapture: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() {
        attemptCapture.element!!.invoke()
    }
}
