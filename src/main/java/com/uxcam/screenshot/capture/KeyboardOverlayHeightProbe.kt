package com.uxcam.screenshot.capture

import com.uxcam.screenshot.keyboardoverlay.KeyboardInsetsTracker

/**
 * Refreshes the tracker for the request's activity and reads the keyboard height.
 */
internal class KeyboardOverlayHeightProbe(
    private val tracker: KeyboardInsetsTracker,
    private val request: FrameCaptureRequest,
) {
    /** Returns keyboard pixel height, or -1 if the keyboard is not visible or has no height. */
    fun probe(): Int {
        val activity = request.activity
        // Called to refresh visibility and height before they are read; the returned rects are
        // discarded.
        tracker.computeOverlayRects(activity)
        // A zero height counts as hidden, too.
        return if (tracker.isKeyboardVisible && tracker.state.keyboardHeight > 0) tracker.state.keyboardHeight else -1
    }
}
