/*
 * Implements the text-detection contract as a no-op: initialize does nothing, and detection always
 * reports success with no boxes, so onFailure is never called.
 */
package com.uxcam.screenshot.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.uxcam.screenshot.model.MLKitLanguage

internal object EmptyAITextOcclusionEngine : AITextOcclusionEngine {
    override fun initialize(context: Context?) { /* no-op */
    }

    override fun detectTextBoundingBoxes(
        bitmap: Bitmap,
        @Suppress("UNUSED_PARAMETER") language: MLKitLanguage,
        onSuccess: (List<Rect>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // The callback runs synchronously on the caller's thread, before this method returns.
        onSuccess(emptyList())
    }
}
