package com.uxcam.screenshot.capture

import com.uxcam.screenaction.models.ViewRootData

/**
 * A snapshot of occlusion rects grouped by root view data.
 *
 * @param rootData The frozen root data
 * @param rects The occlusion rects belonging to this root
 */
data class OcclusionRootSnapshot(
    val rootData: ViewRootData,
    val rects: List<OcclusionRectSnapshot>
)
