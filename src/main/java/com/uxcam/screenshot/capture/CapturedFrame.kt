package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Represents a single captured frame with its associated data.
 *
 * Frame Lifetime Management:
 * - The frame contains a reference to a pooled Bitmap
 * - The receiver is responsible for releasing the frame when done
 * - Once released, the bitmap should not be accessed
 *
 * @param bitmap The captured bitmap data (pooled, must be released)
 * @param timestamp System.currentTimeMillis() when the frame was captured
 * @param metadata Additional metadata about the frame
 * @param crossPlatformOcclusionRects Occlusion rects from cross-platform frameworks.
 *        Empty if no cross-platform framework.
 * @param occlusionSnapshot Snapshot of occlusion state at capture time, or null.
 * @param returnToPool Callback to return the bitmap to the pool when released.
 */
data class CapturedFrame(
    var bitmap: Bitmap,
    val timestamp: Long = System.currentTimeMillis(),
    val metadata: FrameMetadata = FrameMetadata(),
    val crossPlatformOcclusionRects: List<Rect> = emptyList(),
    val occlusionSnapshot: OcclusionSnapshot? = null,
    val returnToPool: ((Bitmap) -> Unit)? = null
) {
    /**
     * Releases the frame's bitmap.
     * Call this after the frame has been processed and encoded.
     *
     * After calling, do not access bitmap, or undefined behaviour will happen.
     * 
     * If the bitmap is from the pool, returns it to the pool.
     * Otherwise, recycles the Bitmap.
     */
    fun release() {
        // Reads bitmap and returnToPool at call time, so whatever bitmap is in the var when this
        // runs is the one released. A copy() of this data class shares the same bitmap and
        // callback, so release only one of them.
        bitmap.releaseToPoolOrRecycle(returnToPool)
    }
}
