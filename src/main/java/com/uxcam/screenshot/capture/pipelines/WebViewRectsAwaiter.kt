/*
 * Suspends until the WebView occlusion-rect Deferred completes, then returns its list or rethrows
 * its failure.
 */
package com.uxcam.screenshot.capture.pipelines

import kotlinx.coroutines.Deferred

internal class WebViewRectsAwaiter(
    private val deferred: Deferred<List<OcclusionRect>?>,
) {
    suspend fun invokeSuspend(): List<OcclusionRect>? {
        return deferred.await()
    }
}
