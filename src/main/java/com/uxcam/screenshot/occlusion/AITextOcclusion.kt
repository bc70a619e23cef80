/*
 * Full-screen occlusion tagged AI_TEXT whose effect transforms rather than blocks, carrying the
 * MLKit script to use.
 */
package com.uxcam.screenshot.occlusion

import com.uxcam.screenshot.model.MLKitLanguage

internal data class AITextOcclusion(val language: MLKitLanguage) : FullScreenOcclusion {
    override val type: OcclusionType = OcclusionType.AI_TEXT
    override val effect: Effect = Effect.TRANSFORM
}
