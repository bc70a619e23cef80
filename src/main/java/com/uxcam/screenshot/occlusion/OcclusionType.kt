/*
 * Categories that getOcclusionType assigns to public occlusions and that removal calls select by.
 */
package com.uxcam.screenshot.occlusion

internal enum class OcclusionType {
    OVERLAY,
    BLUR,
    OCCLUDE_ALL_TEXT_FIELDS,
    AI_TEXT,
}
