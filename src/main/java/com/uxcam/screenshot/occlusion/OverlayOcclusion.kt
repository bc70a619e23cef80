package com.uxcam.screenshot.occlusion

/**
 * Full-screen overlay applied over the captured image.
 *
 * @property color The overlay color.
 * @property blocksGestures Mirrors the public `withoutGesture` flag.
 */
internal data class OverlayOcclusion(
    val color: Int,
    val blocksGestures: Boolean,
) : FullScreenOcclusion {

    override val type = OcclusionType.OVERLAY
    /**
     * This is always BLOCKING, so an overlay makes isBlockingCapture true regardless of
     * blocksGestures.
     */
    override val effect = Effect.BLOCKING
}
