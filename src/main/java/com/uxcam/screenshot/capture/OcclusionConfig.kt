/*
 * Holds the colour and switches for occlusion masking and can build them from the capture feature
 * flags. The defaults are a red box, with GPU blur and the keyboard overlay on and AI text
 * occlusion and validation off. fromFeatureFlags picks a keyboard overlay source from one flag and
 * the running API level, and copies the AI text flag. It leaves enableKeyboardOverlay and
 * enableOcclusionValidation at their defaults.
 */
package com.uxcam.screenshot.capture

import android.graphics.Color
import android.os.Build
import com.uxcam.screenshot.keyboardoverlay.KeyboardAnimationPolicy
import com.uxcam.screenshot.keyboardoverlay.KeyboardOverlayConfig
import com.uxcam.screenshot.keyboardoverlay.KeyboardOverlaySource

/**
 * Configuration for occlusion masking features
 */
data class OcclusionConfig(
    /** Color to use for occlusion boxes (default: red) */
    val occlusionColor: Int = Color.RED,
    /** Enable AI-based text occlusion */
    val enableAITextOcclusion: Boolean = false,
    /** Use GPU blur */
    val useGPUBlur: Boolean = true,
    /** Enable keyboard overlay */
    val enableKeyboardOverlay: Boolean = true,
    /** Keyboard overlay configuration */
    val keyboardOverlayConfig: KeyboardOverlayConfig = KeyboardOverlayConfig(),
    /** Enable occlusion validation */
    val enableOcclusionValidation: Boolean = false
) {
    companion object {
        /**
         * Creates configuration from feature flags.
         */
        fun fromFeatureFlags(): OcclusionConfig {
            val flags = FrameCaptureFeatureFlags
            // Insets are used only when KEYBOARD_OVERLAY_INSETS is on and the device runs API 30
            // (R) or newer. For example, with the flag on at API 29 the decor-delta config is
            // chosen instead.
            val keyboardConfig = if (flags.isEnabled(FrameCaptureFeatureFlags.KEYBOARD_OVERLAY_INSETS)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    KeyboardOverlayConfig(
                        KeyboardOverlaySource.INSETS,
                        KeyboardAnimationPolicy.ANIMATED,
                        8L,
                        true
                    )
                } else {
                    KeyboardOverlayConfig(
                        KeyboardOverlaySource.DECOR_DELTA,
                        KeyboardAnimationPolicy.ANIMATED,
                        0L,
                        false
                    )
                }
            } else {
                // With the flag off, this gives the same DECOR_DELTA, ANIMATED, 0L, false config
                // as the pre-R branch, so every case except flag-on at R+ ends identically.
                KeyboardOverlayConfig(
                    KeyboardOverlaySource.DECOR_DELTA,
                    KeyboardAnimationPolicy.ANIMATED,
                    0L,
                    false
                )
            }
            
            return OcclusionConfig(
                occlusionColor = Color.RED,
                enableAITextOcclusion = flags.isEnabled(FrameCaptureFeatureFlags.AI_TEXT_OCCLUSION),
                useGPUBlur = true,
                keyboardOverlayConfig = keyboardConfig
            )
        }
    }
}
