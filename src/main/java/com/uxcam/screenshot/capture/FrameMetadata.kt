package com.uxcam.screenshot.capture

/**
 * Metadata associated with a captured frame.
 *
 * @property captureMethod The method used to capture the frame
 * @property captureTimeMs Time taken to capture the frame in milliseconds
 * @property screenDensity Screen density of the device
 * @property orientation Current device orientation
 * @property occlusionApplied Whether occlusion was applied to the frame
 */
data class FrameMetadata(
    val captureMethod: String = "",
    val captureTimeMs: Long = 0L,
    val screenDensity: Float = 0f,
    val orientation: Int = 0,
    val occlusionApplied: Boolean = false,
)
