/*
 * Runnable that calls the shared registerPreDraw function with the window's resolved decor view
 * and swallows any exception, so a failure cannot reach the main looper.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.View
import android.view.Window

internal class RegisterPreDrawTask(
    private val registerPreDraw: kotlin.jvm.internal.Ref.ObjectRef<((View?) -> Unit)?>,
    private val window: Window,
) : Runnable {
    override fun run() {
        try {
            registerPreDraw.element?.invoke(PixelCopyCapturePipeline.resolveDecorView(window))
        } catch (_: Exception) {
            // Non-fatal
        }
    }
}
