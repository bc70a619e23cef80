/*
 * Gives the capture pipeline a telemetry sink whose record methods take their arguments and do
 * nothing with them, so reporting a metric costs only the call. The one working member is
 * startCaptureTimer, which returns a new timer that notes the clock time when it is built. Calling
 * stop on that timer returns the elapsed milliseconds. Each timer is separate from the others, so
 * callers start one for each operation they want to measure.
 */
package com.uxcam.screenshot.capture.di

import com.uxcam.screenshot.capture.CaptureCapabilityProfile
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CaptureTimer
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata

/**
 * Production implementation of FrameCaptureTelemetry.
 *
 * All record calls are accepted and discarded; only the capture timer does work.
 */
internal class ProductionFrameCaptureTelemetry : FrameCaptureTelemetry {

    private val TAG = "FrameCapture"

    /**
     * A new timer is built on each call, so timing starts here, when the caller asks for it, not
     * when it later calls stop.
     */
    override fun startCaptureTimer(): CaptureTimer {
        return ProductionCaptureTimer()
    }

    override fun recordCaptureSuccess(method: CaptureMethod, metadata: FrameMetadata) {
    }

    override fun recordCaptureLatency(timeMs: Long, method: CaptureMethod) {
    }

    override fun recordCaptureFailure(method: CaptureMethod, error: Throwable, fallbackUsed: Boolean) {
    }

    override fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String) {
    }

    override fun recordOcclusionProcessing(timeMs: Long, cacheHit: Boolean) {
    }

    override fun recordOcclusionCacheHit() {
    }

    override fun recordOcclusionCacheMiss() {
    }

    override fun recordMemoryUsage(usedMemoryMB: Long, peakMemoryMB: Long) {
    }

    override fun recordResourcePoolStats(poolHits: Int, poolMisses: Int, currentPoolSize: Int) {
    }

    override fun recordPoolBitmapReturned() {
    }

    override fun recordPixelCopyResult(resultCode: Int, attemptCount: Int) {
    }

    override fun recordFrameDropped(reason: String, deltaMagnitude: Float) {
    }

    override fun recordCompensationApplied(deltaX: Float, deltaY: Float, magnitude: Float) {
    }

    override fun recordOverlaySkipped(reason: String, viewCount: Int) {
    }

    override fun recordSecureContentSkipped(pipelineName: String) {}

    override fun recordDeviceCapabilityAssessment(profile: CaptureCapabilityProfile) {
    }

    override fun recordPipelineSelection(selectedPipeline: String, reason: String) {
    }

    override fun recordOcclusionType(type: String, details: String) {
    }

    override fun recordKeyboardOverlayDrawn(rectCount: Int, source: String) {
    }

    override fun recordKeyboardOverlaySkipped(reason: String) {
    }

    override fun recordKeyboardOverlayFallbackUsed() {
    }

    override fun recordSurfaceViewsDrawn(successCount: Int, timeMs: Long) {
    }

    override fun recordWebViewFallbackUsed(count: Int) {
    }

    override fun recordWebViewOcclusionApplied(webViewCount: Int, rectCount: Int) {
    }

    override fun recordOverlayWindowsDrawn(overlayCount: Int, timeMs: Long) {
    }

    override fun recordStaleSnapshot(reason: String, viewId: Int) {
    }

    /**
     * Production capture timer.
     *
     * Uses system clock for timing measurements.
     * Returns value in milliseconds.
     */
    class ProductionCaptureTimer : CaptureTimer {
        /**
         * The start time is set once, when the timer is constructed, and no method changes it
         * afterwards.
         */
        private val startTime: Long = System.currentTimeMillis()

        override fun stop(): Long {
            // Stop does not reset the timer, so later calls keep measuring from the same start.
            // For example, with a start of 1000 ms, stopping at 1250 returns 250, and stopping
            // again at 1400 returns 400.
            return System.currentTimeMillis() - startTime
        }
    }
}
