package com.uxcam.screenshot.capture.pipelines

/**
 * Runnable that runs the shared capture-attempt function, which must be set first.
 */
internal class RequestSameFrameAttemptTask(
    private val attemptCapture: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() {
        attemptCapture.element!!.invoke()
    }
}
