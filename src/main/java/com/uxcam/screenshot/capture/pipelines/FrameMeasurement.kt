package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.ScrollPosition
import kotlinx.coroutines.Deferred

/**
 * Occlusion measurement taken for a frame, with scroll positions and view ancestry.
 */
internal data class FrameMeasurement(
    val snapshot: OcclusionSnapshot?,
    val beforeScrollPositions: Map<Int, Map<Int, ScrollPosition>>,
    val measuredAtMs: Long,
    val ancestryByViewId: Map<Int, List<Int>>,
    val webViewDeferred: Deferred<*>? = null
)
