package com.uxcam.screenshot.capture

import com.uxcam.screenshot.keyboardoverlay.KeyboardInsetsTracker

/**
 * Loads the keyboard overlay rects for the request's activity from the tracker.
 */
internal class KeyboardOverlayRectsInScreenLoader(
    private val tracker: KeyboardInsetsTracker,
    private val request: FrameCaptureRequest,
) {
    /**
     * Same call as KeyboardOverlayRectsLoader.load; it also refreshes the tracker's keyboard
     * state.
     */
    fun load() = tracker.computeOverlayRects(request.activity)
}
