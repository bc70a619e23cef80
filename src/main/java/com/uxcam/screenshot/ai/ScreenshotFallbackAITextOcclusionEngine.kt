/*
 * Text-detection engine that logs a warning at initialization that the separate text-occlusion
 * dependency is missing, and that reports success with no text boxes for every frame.
 */
package com.uxcam.screenshot.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import androidx.annotation.Keep
import com.uxcam.screenshot.model.MLKitLanguage

@Keep
internal open class ScreenshotFallbackAITextOcclusionEngine : AITextOcclusionEngine {
    /**
     * The context is unused, and the warning is logged again on every call.
     */
    override fun initialize(context: Context?) {
        Log.w(
            "UXCam: Occlusion",
            """
            AI Text Occlusion is enabled but 'uxcam-ai-text-occlusion' dependency is missing.
            Add this dependency to your build.gradle file:
            implementation "com.uxcam:uxcam-ai-text-occlusion-debug:3.8.13" 
            """.trimIndent()
        )
    }

    override fun detectTextBoundingBoxes(
        bitmap: Bitmap,
        @Suppress("UNUSED_PARAMETER") language: MLKitLanguage,
        onSuccess: (List<Rect>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // It reports an empty success rather than calling onFailure, so no text region is ever
        // returned.
        onSuccess(emptyList())
    }
}
