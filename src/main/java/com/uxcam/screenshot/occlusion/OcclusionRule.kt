package com.uxcam.screenshot.occlusion

/**
 * One stored occlusion instruction: a [kind] paired with the [source] it came from.
 */
internal sealed interface OcclusionRule {
    /**
     * Taken from the source argument given to OcclusionAdapter.toRules.
     */
    val source: Source
    val kind: OcclusionKind
}
