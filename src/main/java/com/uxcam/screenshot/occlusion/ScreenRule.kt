/*
 * Ties a kind and source to one ScreenId; toRules makes one per listed screen token.
 */
package com.uxcam.screenshot.occlusion

internal data class ScreenRule(
    override val source: Source,
    override val kind: OcclusionKind,
    val screen: ScreenId,
) : OcclusionRule
