package com.uxcam.screenshot.viewocclusion

import android.view.View

/**
 * Represents a view root that needs occlusion
 */
data class ViewRoot(
    val viewRoot: View,
)
