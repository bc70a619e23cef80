/*
 * Records the decor view's position on screen and its size into shared Ref cells. The size is
 * written only when both dimensions are positive, and any exception leaves all four cells as they
 * were.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.View
import kotlin.jvm.internal.Ref

private suspend fun resolveOverlayBaseWindowBounds(
    baseDecorView: View,
    windowLeft: Ref.IntRef,
    windowTop: Ref.IntRef,
    windowWidth: Ref.IntRef,
    windowHeight: Ref.IntRef
) {
    try {
        val location = IntArray(2)
        baseDecorView.getLocationOnScreen(location)
        windowLeft.element = location[0]
        windowTop.element = location[1]
        if (baseDecorView.width > 0 && baseDecorView.height > 0) {
            windowWidth.element = baseDecorView.width
            windowHeight.element = baseDecorView.height
        }
    } catch (e: Exception) {
        // Bounds keep their previous values if the view can't be measured.
    }
}
