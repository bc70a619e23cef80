/*
 * Grows a composite capture size so it covers the activity's decor view, keeping the larger of the
 * existing and measured width and height.
 */
package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.FrameCaptureRequest
import kotlin.jvm.internal.Ref
import kotlin.math.max

private suspend fun resolveBaseSurfaceCompositeSize(
    request: FrameCaptureRequest,
    compositeWidth: Ref.IntRef,
    compositeHeight: Ref.IntRef
) {
    val baseSurfaceView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
    // A view that reports zero size leaves the composite size unchanged.
    if (baseSurfaceView.width > 0 && baseSurfaceView.height > 0) {
        compositeWidth.element = max(compositeWidth.element, baseSurfaceView.width)
        compositeHeight.element = max(compositeHeight.element, baseSurfaceView.height)
    }
}
