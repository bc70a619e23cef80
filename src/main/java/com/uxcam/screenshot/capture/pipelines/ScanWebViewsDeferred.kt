package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.FrameCaptureRequest

/**
 * Asynchronously scans for WebViews for occlusion snapshotting.
 */
internal suspend fun scanWebViewsDeferred(request: FrameCaptureRequest): MutableList<WebViewOcclusionInfo?>? {
    // A request without an occlusion snapshot provider yields null instead of an empty list.
    val provider = request.occlusionSnapshotProvider ?: return null
    return provider.scanWebViewsAsync(request)
}
