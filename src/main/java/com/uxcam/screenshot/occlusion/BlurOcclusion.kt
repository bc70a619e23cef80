/*
 * Full-screen blur of a given radius, marked BLOCKING, with a flag saying whether gestures are
 * blocked.
 */
package com.uxcam.screenshot.occlusion

internal data class BlurOcclusion(val radius: Int, val blocksGestures: Boolean) :
    FullScreenOcclusion {
    override val type: OcclusionType = OcclusionType.BLUR
    override val effect: Effect = Effect.BLOCKING
}
