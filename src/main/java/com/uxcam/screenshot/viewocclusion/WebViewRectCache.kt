/*
 * Declares a per-WebView store of rect snapshots keyed by integer id, with single and full
 * invalidation.
 */
package com.uxcam.screenshot.viewocclusion

import com.uxcam.screenshot.capture.WebViewRectSnapshot

interface WebViewRectCache {
    fun get(webViewId: Int): WebViewRectSnapshot?

    fun put(
        webViewId: Int,
        snapshot: WebViewRectSnapshot,
    )

    fun invalidate(webViewId: Int)

    fun invalidateAll()
}
