package com.uxcam.shared.state

import android.graphics.Rect

/**
 * One occluded view area, and whether gestures inside it are blocked.
 */
internal data class TransitionOcclusionRect(
    val rect: Rect,
    val blockGestures: Boolean
)
