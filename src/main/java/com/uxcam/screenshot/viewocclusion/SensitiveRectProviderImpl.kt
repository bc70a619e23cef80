/*
 * Turns registry entries into screen-space masking rectangles, copying each into a RectF. It keeps
 * only views that are visible, share the capture root and have a non-empty global visible rect.
 * Timing, rect count and manual-entry count go to SensitiveViewTelemetry.
 */
package com.uxcam.screenshot.viewocclusion

import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.View
import com.uxcam.screenaction.models.ViewRootData

/**
 * Resolves view instances to global visible rectangles without matrix transforms.
 * Views that are hidden, attached to a different root, or have no visible area are skipped.
 */
class SensitiveRectProviderImpl : SensitiveRectProvider {

    companion object {
        private const val TAG = "UXCam_RectProvider"
    }

    override fun rectsFor(
        views: Set<RegistryEntry>,
        viewRootData: ViewRootData,
    ): List<RectF> {
        Log.d(TAG, "      [RectProvider] Getting coordinates for ${views.size} views")
        val startMs = System.currentTimeMillis()
        val rects = mutableListOf<RectF>()
        // Counts manual entries across the whole input, including views that are skipped later.
        val manualCount = views.count { it.source == Source.MANUAL }
        val rootView = viewRootData.view.rootView
        // One Rect is refilled for each view; RectF(reusedRect) copies its values, so earlier
        // results are unaffected.
        val reusedRect = Rect()
        views.forEach { entry ->
            val view = entry.view
            // isShown also requires every ancestor to be visible, so a visible view inside a
            // hidden parent is dropped.
            if (view.visibility == View.VISIBLE && view.isShown) {
                if (view.rootView != rootView) {
                    Log.d(TAG, "      [RectProvider] Skipping view (different root): ${view.javaClass.simpleName}")
                    return@forEach
                }
                // getGlobalVisibleRect returns false when no part of the view is on screen; a
                // zero-width or zero-height clip is also skipped.
                if (view.getGlobalVisibleRect(reusedRect) && !reusedRect.isEmpty) {
                    Log.d(TAG, "      [RectProvider] Global coords for ${view.javaClass.simpleName}: (${reusedRect.left}, ${reusedRect.top}, ${reusedRect.right}, ${reusedRect.bottom})")
                    rects += RectF(reusedRect)
                } else {
                    Log.d(TAG, "      [RectProvider] Skipping view (no visible rect): ${view.javaClass.simpleName}")
                }
            }
        }
        val durationMs = System.currentTimeMillis() - startMs
        SensitiveViewTelemetry.recordRectCompute(durationMs, rects.size, manualCount)
        Log.d(TAG, "      [RectProvider] Returning ${rects.size} coordinate rects in ${durationMs}ms")
        return rects
    }
}
