/*
 * Declares the contract for finding text in a bitmap: detectTextBoundingBoxes reports the text
 * regions as rectangles through onSuccess, or an error through onFailure.
 */
package com.uxcam.screenshot.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.uxcam.screenshot.model.MLKitLanguage

internal interface AITextOcclusionEngine {
    fun initialize(context: Context?)
    fun detectTextBoundingBoxes(
        bitmap: Bitmap,
        @Suppress("UNUSED_PARAMETER") language: MLKitLanguage,
        onSuccess: (List<Rect>) -> Unit,
        onFailure: (Throwable) -> Unit
    )
}
