package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Core pipeline for processing capture requests
 */
internal interface FrameCapturePipeline {
    /**
     * Suspending, so this must be called from a coroutine or another suspend function.
     */
    suspend fun executeCapture(request: FrameCaptureRequest, bitmap: Bitmap): InternalCaptureResult
    fun getCapabilities(): PipelineCapabilities
}
