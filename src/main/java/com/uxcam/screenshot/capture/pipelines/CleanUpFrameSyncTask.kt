/*
 * Runnable that passes the three shared pending-callback references to the pipeline's frame-sync
 * cleanup. This lets the cleanup be posted to a handler as a plain task.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.Choreographer

internal class CleanUpFrameSyncTask(
    private val pendingPreDraw: kotlin.jvm.internal.Ref.ObjectRef<PendingPreDraw?>,
    private val pendingFrameCallback: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val pendingPreDrawRetry: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
) : Runnable {
    override fun run() {
        PixelCopyCapturePipeline.cleanUpFrameSync(
            pendingPreDraw,
            pendingFrameCallback,
            pendingPreDrawRetry,
        )
    }
}
