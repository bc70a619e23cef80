package com.uxcam.screenshot.capture

import android.graphics.RectF

/**
 * Immutable snapshot of sensitive rect layout inside a WebView at a given scroll position.
 */
data class WebViewRectSnapshot(
    val webViewId: Int,
    val rects: List<RectF>,
    val url: String?,
    val scrollX: Int,
    val scrollY: Int,
    val capturedAtMs: Long,
    val isFallback: Boolean = false,
    val samples: List<TimedRectSample> = emptyList(),
)
