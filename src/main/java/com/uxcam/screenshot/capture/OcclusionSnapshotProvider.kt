package com.uxcam.screenshot.capture

/**
 * Provider for capturing occlusion snapshots during frame capture
 */
interface OcclusionSnapshotProvider {
    /**
     * Capture native occlusion rects synchronously on the calling thread.
     * @param request Frame capture request with occlusion settings
     * @return Snapshot with native rects already collected, or null if unavailable
     */
    fun captureNativeRectsSync(request: FrameCaptureRequest): OcclusionSnapshot? = null

    /**
     * Capture occlusion snapshot for the given request
     * @param request Frame capture request with occlusion settings
     * @return Occlusion snapshot or null if disabled/failed
     */
    suspend fun captureSnapshot(request: FrameCaptureRequest): OcclusionSnapshot?

    /**
     * Asynchronous WebView scan.
     * @return Triple of (rects, contentWidth, contentHeight) or null if unavailable
     */
    suspend fun scanWebViewsAsync(request: FrameCaptureRequest): Triple<List<WebViewRectSnapshot>, Float, Float>? = null
}
