/*
 * Completion handler that posts frame-sync cleanup to the main handler for any cause, including
 * null, instead of running it on the calling thread.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import android.view.Choreographer

internal class FailureCleanupAction(
    private val mainHandler: Handler,
    private val pendingPreDraw: kotlin.jvm.internal.Ref.ObjectRef<PendingPreDraw?>,
    private val pendingFrameCallback: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val pendingPreDrawRetry: kotlin.jvm.internal.Ref.ObjectRef<Choreographer.FrameCallback?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The references themselves, not their current values, go to the task, so it sees whatever
        // they hold when it runs.
        mainHandler.post(
            CleanUpFrameSyncTask(
                pendingPreDraw = pendingPreDraw,
                pendingFrameCallback = pendingFrameCallback,
                pendingPreDrawRetry = pendingPreDrawRetry,
            ),
        )
    }
}
