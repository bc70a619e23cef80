/*
 * Single stateless view-level occlusion whose type marks all text fields for covering.
 */
package com.uxcam.screenshot.occlusion

public object OccludeTextFields : ViewLevelOcclusion {
    override val type: OcclusionType = OcclusionType.OCCLUDE_ALL_TEXT_FIELDS
}
