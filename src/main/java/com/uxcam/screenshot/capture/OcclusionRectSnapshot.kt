package com.uxcam.screenshot.capture

import android.graphics.RectF
import com.uxcam.screenshot.viewocclusion.Source

/**
 * A snapshot of a single occlusion rect's geometry and metadata.
 *
 * @param viewId The id of the source view
 * @param windowRect The rect in window coordinates
 * @param screenRect The rect in screen coordinates
 * @param source The occlusion source type
 * @param viewClassName Human-readable class name (for telemetry/debugging)
 */
data class OcclusionRectSnapshot(
    val viewId: Int,
    val windowRect: RectF,
    val screenRect: RectF,
    val source: Source,
    val viewClassName: String
)
