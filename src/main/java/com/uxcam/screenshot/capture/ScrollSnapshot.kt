package com.uxcam.screenshot.capture

import android.os.SystemClock

/**
 * Collection of scroll positions at a moment in time.
 *
 * @property positionsByRoot Scroll positions grouped by root
 * @property capturedAtMs Timestamp when the snapshot was captured
 */
data class ScrollSnapshot(
    val positionsByRoot: Map<Int, Map<Int, ScrollPosition>>,
    val capturedAtMs: Long = SystemClock.uptimeMillis()
)
