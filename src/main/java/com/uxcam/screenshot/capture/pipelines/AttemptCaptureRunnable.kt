/*
 * Adapts a shared capture lambda, which may be filled in later, into a Runnable that can be posted
 * on a handler.
 */
package com.uxcam.screenshot.capture.pipelines

import kotlin.Unit
import kotlin.jvm.internal.Ref

/**
 * Runs the pending capture attempt held in [attemptCapture].
 */
internal class AttemptCaptureRunnable(
    private val attemptCapture: Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() {
        // The holder is read when run, not when constructed, so a lambda set after posting still
        // runs; an empty holder throws.
        val callback = attemptCapture.element
            ?: throw UninitializedPropertyAccessException("lateinit property attemptCapture has not been initialized")
        callback.invoke()
    }
}
