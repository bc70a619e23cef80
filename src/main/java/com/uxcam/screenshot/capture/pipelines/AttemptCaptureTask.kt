/*
 * Runnable that invokes the shared capture-attempt function held in a mutable reference.
 */
package com.uxcam.screenshot.capture.pipelines

internal class AttemptCaptureTask(
    private val attemptCapture: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() {
        attemptCapture.element!!.invoke()
    }
}
