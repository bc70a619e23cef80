package com.uxcam.screenshot.capture

/**
 * Snapshot of scroll state for a single scrollable view.
 *
 * @property scrollX Horizontal scroll position
 * @property scrollY Vertical scroll position
 * @property viewId The view's ID
 * @property parentScrollableId ID of parent scrollable view
 */
data class ScrollPosition(
    val scrollX: Int,
    val scrollY: Int,
    val viewId: Int = 0,
    val parentScrollableId: Int? = null
)
