/*
 * Declares the reporting hooks a frame capture pipeline calls as it runs. They cover a timer
 * handle, success or failure per CaptureMethod, fallbacks between methods, overlay, keyboard,
 * WebView and occlusion drawing, PixelCopy results, memory and pool statistics, and dropped or
 * stale frames. Every member is abstract, so each implementation decides how the values are stored
 * or sent.
 */
package com.uxcam.screenshot.capture

/**
 * Telemetry interface for frame capture operations with detailed metrics
 */
interface FrameCaptureTelemetry {
    fun startCaptureTimer(): CaptureTimer
    fun recordCaptureSuccess(method: CaptureMethod, metadata: FrameMetadata)
    /**
     * fallbackUsed is false unless the caller passes it; Kotlin overrides inherit this interface
     * default and may not declare their own.
     */
    fun recordCaptureFailure(method: CaptureMethod, error: Throwable, fallbackUsed: Boolean = false)
    fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String)
    fun recordPipelineSelection(selectedPipeline: String, reason: String)
    fun recordOverlayWindowsDrawn(overlayCount: Int, timeMs: Long)
    fun recordKeyboardOverlayDrawn(rectCount: Int, source: String)
    fun recordKeyboardOverlaySkipped(reason: String)
    fun recordOverlaySkipped(reason: String, viewCount: Int = 0)
    /**
     * attemptCount is 1 when the caller passes only the result code.
     */
    fun recordPixelCopyResult(resultCode: Int, attemptCount: Int = 1)
    fun recordOcclusionProcessing(timeMs: Long, cacheHit: Boolean)
    fun recordOcclusionType(type: String, details: String = "")
    fun recordSurfaceViewsDrawn(successCount: Int, timeMs: Long)
    fun recordCompensationApplied(deltaX: Float, deltaY: Float, magnitude: Float)
    fun recordOcclusionCacheHit()
    fun recordOcclusionCacheMiss()
    fun recordCaptureLatency(timeMs: Long, method: CaptureMethod)
    fun recordMemoryUsage(usedMemoryMB: Long, peakMemoryMB: Long)
    fun recordFrameDropped(reason: String, deltaMagnitude: Float)
    fun recordDeviceCapabilityAssessment(profile: CaptureCapabilityProfile)
    fun recordResourcePoolStats(poolHits: Int, poolMisses: Int, currentPoolSize: Int)
    fun recordPoolBitmapReturned()
    fun recordSecureContentSkipped(pipelineName: String)
    fun recordKeyboardOverlayFallbackUsed()
    fun recordWebViewOcclusionApplied(webViewCount: Int, rectCount: Int)
    fun recordWebViewFallbackUsed(count: Int)
    fun recordStaleSnapshot(reason: String, viewId: Int)
}
