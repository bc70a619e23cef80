package com.uxcam.screenshot.capture

/**
 * Occlusion preferences for a screen.
 */
data class OcclusionPreferences(
    val occludeAllTextFields: Boolean = false,
    val enableOccludeOnWebView: Boolean = true,
    val forceFullScreenOcclusion: Boolean = false
)
