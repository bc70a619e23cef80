package com.uxcam.screenshot.capture

/**
 * Feature flag system for Frame-by-Frame screenshot capture functionality.
 *
 * This object provides centralized feature flag management for
 * capture capabilities and behavior changes.
 */
internal object FrameCaptureFeatureFlags {

    // Feature flag keys
    const val AI_TEXT_OCCLUSION = "ai_text_occlusion"
    const val WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED = "webview_occlusion_new_pipeline_enabled"
    const val KEYBOARD_OVERLAY_INSETS = "keyboard_overlay_insets"
    const val SCROLL_DELTA_COMPENSATION = "scroll_delta_compensation"

    // Feature flag overrides
    private val flags = mutableMapOf<String, Boolean>()

    // Default values for feature flags
    private fun getDefaultValue(flag: String): Boolean {
        return when (flag) {
            AI_TEXT_OCCLUSION -> false
            WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED -> true
            KEYBOARD_OVERLAY_INSETS -> true
            SCROLL_DELTA_COMPENSATION -> true
            else -> false
        }
    }

    /**
     * Check if a feature flag is enabled
     */
    fun isEnabled(flag: String): Boolean {
        // An override set through setEnabled wins over the default. Keys with no override and no
        // default are false.
        return flags[flag] ?: getDefaultValue(flag)
    }

    /**
     * Enable or disable a feature flag
     */
    fun setEnabled(flag: String, enabled: Boolean) {
        // Any key is accepted, but getAllFlags reports only the four known flags.
        flags[flag] = enabled
    }

    /**
     * Reset all flags to their default values
     */
    fun resetToDefaults() {
        // This removes overrides only, so every flag falls back to getDefaultValue.
        flags.clear()
    }

    /**
     * Get all current flag states
     */
    fun getAllFlags(): Map<String, Boolean> {
        val allFlagKeys = listOf(
            AI_TEXT_OCCLUSION,
            KEYBOARD_OVERLAY_INSETS,
            SCROLL_DELTA_COMPENSATION,
            WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED
        )

        // Overrides stored under unknown keys are left out of this map.
        return allFlagKeys.associateWith { isEnabled(it) }
    }
}
