/*
 * Pairs an occlusion kind with its source; the set of excluded screens is empty by default.
 */
package com.uxcam.screenshot.occlusion

internal data class DefaultRule(
    override val source: Source,
    override val kind: OcclusionKind,
    val excluded: Set<ScreenId> = emptySet()
) : OcclusionRule
