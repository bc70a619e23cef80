/*
 * Gives a FrameCaptureTelemetry that accepts every capture, overlay, occlusion, pool, memory and
 * fallback event and then discards it, so callers can report through the same interface while
 * nothing is stored or sent. Every record method has an empty body and no fields are kept, so
 * calls can come in any order and any number of times. The only member that returns a value is
 * startCaptureTimer, which hands back a NoOpCaptureTimer.
 */
package com.uxcam.screenshot.capture

/**
 * No-op implementation of FrameCaptureTelemetry that does nothing.
 */
class NoOpFrameCaptureTelemetry : FrameCaptureTelemetry {
    
    /**
     * The latency and method are dropped without being measured or aggregated, so a zero or
     * negative timeMs is treated like any other value.
     */
    override fun recordCaptureLatency(timeMs: Long, method: CaptureMethod) {
        // No-op
    }

    override fun recordCaptureSuccess(method: CaptureMethod, metadata: FrameMetadata) {
        // No-op
    }

    /**
     * The error is neither logged nor rethrown, so a failure reported here leaves no trace whether
     * or not fallbackUsed is set.
     */
    override fun recordCaptureFailure(method: CaptureMethod, error: Throwable, fallbackUsed: Boolean) {
        // No-op
    }

    override fun recordOverlayWindowsDrawn(overlayCount: Int, timeMs: Long) {
        // No-op
    }

    override fun recordOverlaySkipped(reason: String, viewCount: Int) {
        // No-op
    }

    override fun recordPixelCopyResult(resultCode: Int, attemptCount: Int) {
        // No-op
    }

    override fun recordSurfaceViewsDrawn(successCount: Int, timeMs: Long) {
        // No-op
    }

    override fun recordWebViewFallbackUsed(count: Int) {
        // No-op
    }

    override fun recordKeyboardOverlayDrawn(rectCount: Int, source: String) {
        // No-op
    }

    override fun recordKeyboardOverlaySkipped(reason: String) {
        // No-op
    }

    override fun recordOcclusionProcessing(timeMs: Long, cacheHit: Boolean) {
        // No-op
    }

    override fun recordOcclusionCacheHit() {
        // No-op
    }

    override fun recordOcclusionCacheMiss() {
        // No-op
    }

    override fun recordOcclusionType(type: String, details: String) {
        // No-op
    }

    /**
     * Pool counts are ignored, so hits, misses and size need not agree with each other.
     */
    override fun recordResourcePoolStats(poolHits: Int, poolMisses: Int, currentPoolSize: Int) {
        // No-op
    }

    override fun recordPoolBitmapReturned() {
        // No-op
    }

    override fun recordMemoryUsage(usedMemoryMB: Long, peakMemoryMB: Long) {
        // No-op
    }

    override fun recordCompensationApplied(deltaX: Float, deltaY: Float, magnitude: Float) {
        // No-op
    }

    override fun recordStaleSnapshot(reason: String, viewId: Int) {
        // No-op
    }

    override fun recordFrameDropped(reason: String, deltaMagnitude: Float) {
        // No-op
    }

    override fun recordPipelineSelection(selectedPipeline: String, reason: String) {
        // No-op
    }

    override fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String) {
        // No-op
    }

    /**
     * A new NoOpCaptureTimer is built on every call rather than shared, and the non-null return
     * lets callers start a timer exactly as they would with a recording implementation.
     */
    override fun startCaptureTimer(): CaptureTimer = NoOpCaptureTimer()
    
    override fun recordDeviceCapabilityAssessment(profile: CaptureCapabilityProfile) {
        // No-op
    }

    override fun recordSecureContentSkipped(pipelineName: String) {
        // No-op
    }

    override fun recordWebViewOcclusionApplied(webViewCount: Int, rectCount: Int) {
        // No-op
    }

    override fun recordKeyboardOverlayFallbackUsed() {
        // No-op
    }
}
