package com.uxcam.internals.screenaction

import android.graphics.Rect
import com.uxcam.screenaction.models.GestureData

/**
 * Represents a Compose element with gesture support.
 */
data class ComposeScreenAction(
    val text: String?,
    val bounds: Rect,
    val gestureData: GestureData,
    val displayName: String
)
