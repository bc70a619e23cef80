package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap

/**
 * Represents the result of a PixelCopy operation.
 */
sealed class PixelCopyResult {
    /**
     * PixelCopy succeeded and returned a valid bitmap.
     */
    data class Success(val bitmap: Bitmap) : PixelCopyResult()

    /**
     * PixelCopy failed with an exception.
     */
    data class Failure(
        val exception: Exception,
        val errorCode: Int,
        val attemptCount: Int
    ) : PixelCopyResult()
}
