/*
 * Abstracts a layout node's attachment state and its bounding rectangle within the window.
 */
package com.uxcam.screenaction.models

import android.graphics.RectF

internal interface OcclusionLayoutCoordinates {
    val isAttached: Boolean
    fun boundsInWindow(): RectF
}
