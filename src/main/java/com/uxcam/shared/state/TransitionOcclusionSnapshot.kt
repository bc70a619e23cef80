package com.uxcam.shared.state

import android.graphics.Rect

/**
 * Occluded areas for a transition, with view and Compose areas kept apart.
 */
internal data class TransitionOcclusionSnapshot(
    val viewRects: List<TransitionOcclusionRect>,
    val composeRects: List<Rect>
)
