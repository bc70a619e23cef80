package com.uxcam.screenshot.capture

import android.graphics.RectF

/**
 * A timestamped scan result.
 *
 * Each entry captures the rects found during a single scan,
 * along with the scroll coordinates at that moment and the timestamp
 * of the scan.
 */
data class TimedRectSample(
    val rects: List<RectF>,
    val scrollX: Int,
    val scrollY: Int,
    val timestampMs: Long,
)
