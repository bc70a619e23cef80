/*
 * Paints each bounding box returned by AI text detection onto the canvas with the processor's
 * occlusion paint, records the block count to telemetry, then resumes the suspended caller.
 */
package com.uxcam.screenshot.capture

import android.graphics.Canvas
import android.graphics.Rect
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Called on success — draws all bounding boxes onto the canvas and signals caller to resume.
 */
internal class AiTextOcclusionSuccessCallback(
    private val processor: OcclusionProcessor,
    private val continuation: CancellableContinuation<Unit>,
    private val canvas: Canvas,
) : (List<@JvmSuppressWildcards Rect>) -> Unit {

    override fun invoke(boundingBoxes: List<@JvmSuppressWildcards Rect>) {
        try {
            // An empty list draws nothing but still records blocks=0 and resumes.
            for (boundingBox in boundingBoxes) {
                canvas.drawRect(boundingBox, processor.occlusionPaint)
            }
            processor.telemetry.recordOcclusionType("ai_text", "blocks=${boundingBoxes.size}")
            continuation.resume(Unit)
        } catch (exception: Exception) {
            // A failure while drawing or recording resumes the caller with that exception rather
            // than leaving it suspended.
            continuation.resumeWithException(exception)
        }
    }
}
