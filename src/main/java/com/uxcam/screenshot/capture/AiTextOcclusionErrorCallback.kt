package com.uxcam.screenshot.capture

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Called on failure — records the error to telemetry and resumes the caller with it.
 */
internal class AiTextOcclusionErrorCallback(
    private val processor: OcclusionProcessor,
    private val continuation: CancellableContinuation<Unit>,
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        // Telemetry is recorded before resuming; a null error message shows as "failed: null".
        processor.telemetry.recordOcclusionType("ai_text", "failed: ${error.message}")
        continuation.resumeWithException(error)
    }
}
