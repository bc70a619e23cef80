package com.uxcam.screenshot.occlusion

/**
 * The "what/how" side of an occlusion instruction. Identity-less: this type
 * answers *what* the occlusion looks like, never *which screen* it applies to
 * (that lives on [OcclusionRule]).
 */
internal sealed interface OcclusionKind {

    /** The category of this occlusion. */
    val type: OcclusionType
}
