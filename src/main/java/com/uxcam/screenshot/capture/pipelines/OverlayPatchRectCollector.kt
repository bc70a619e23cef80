package com.uxcam.screenshot.capture.pipelines

import android.graphics.Rect
import android.view.SurfaceView
import android.view.View

/**
 * Collects overlapping view rects for overlay SurfaceView patch rendering within the captured window.
 */
internal class OverlayPatchRectCollector(
    private val pipeline: PixelCopyCapturePipeline,
) : (View, SurfaceView) -> List<Rect> {
    /**
     * Delegates to the pipeline so the collector can be passed as the collectOverlayPatchRects
     * function.
     */
    override fun invoke(root: View, surfaceView: SurfaceView): List<Rect> =
        pipeline.collectOverlappingViewRects(root, surfaceView)
}
