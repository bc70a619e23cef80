package com.uxcam.screenshot.capture

import com.uxcam.screenshot.keyboardoverlay.KeyboardInsetsTracker

/**
 * Loads the keyboard overlay rects for the request's activity from the tracker.
 */
internal class KeyboardOverlayRectsLoader(
    private val tracker: KeyboardInsetsTracker,
    private val request: FrameCaptureRequest,
) {
    /**
     * Delegates directly; the call also refreshes the tracker's keyboard state.
     */
    fun load() = tracker.computeOverlayRects(request.activity)
}
