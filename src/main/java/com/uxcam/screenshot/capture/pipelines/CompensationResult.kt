package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.OcclusionSnapshot

/**
 * Snapshot compensation outcome.
 */
internal data class CompensationResult(
    val snapshot: OcclusionSnapshot?,
    val maxDeltaMagnitude: Float,
    val requiresRecapture: Boolean
)
