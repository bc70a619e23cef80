/*
 * Sealed, so only kinds in this package and module can implement it and add an effect.
 */
package com.uxcam.screenshot.occlusion

internal sealed interface FullScreenOcclusion : OcclusionKind {
    public val effect: Effect
}
