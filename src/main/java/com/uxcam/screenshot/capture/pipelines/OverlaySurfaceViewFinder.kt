/*
 * Exposes SurfaceView discovery under an overlay root as a plain function by filling a new list
 * through the static OverlaySurfaceFinder.collectSurfaceViews and returning it.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.SurfaceView
import android.view.View

import com.uxcam.screenshot.helper.OverlaySurfaceFinder

import java.util.ArrayList

/**
 * Finds SurfaceView descendants of a given overlay root.
 */
internal class OverlaySurfaceViewFinder(
    private val overlaySurfaceFinder: OverlaySurfaceFinder,
) : (View) -> List<SurfaceView> {
    override fun invoke(root: View): List<SurfaceView> {
        // Each call gets its own list, so callers never share results.
        val out = ArrayList<SurfaceView>()
        OverlaySurfaceFinder.collectSurfaceViews(root, out)
        return out
    }
}
