package com.uxcam.screenshot.viewocclusion

import android.view.View

/**
 * A view tracked by the registry together with its origin and gesture-blocking flag.
 */
data class RegistryEntry(
    val view: View,
    val source: Source,
    /** True to block user gestures on this view. */
    val blockGestures: Boolean,
)
