package com.uxcam.screenshot.capture

import android.os.SystemClock

/**
 * capturedAtMs defaults to uptime when the snapshot is built, so compare it only with other
 * SystemClock.uptimeMillis values.
 */
data class OcclusionSnapshot(
    val roots: List<OcclusionRootSnapshot>,
    val capturedAtMs: Long = SystemClock.uptimeMillis(),
    /** Scroll position captured together with the rects */
    val scrollSnapshot: ScrollSnapshot? = null,
    /** Pre-computed WebView rects, or null if not available */
    val webViewRects: List<WebViewRectSnapshot>? = null,
    /** Content dimensions for the WebView rects */
    val contentWidth: Float = 0f,
    val contentHeight: Float = 0f
)
