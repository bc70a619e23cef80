/*
 * Groups capture performance figures as an immutable value with defaults, such as a recommended
 * frame rate of 15.
 */
package com.uxcam.screenshot.capture

data class PerformanceProfile(
    val averageCaptureTimeMs: Long = 50L,
    val memoryUsageMB: Int = 50,
    val cpuUsagePercent: Float = 40.0f,
    val supportsHighFrameRate: Boolean = true,
    val recommendedFrameRate: Float = 15.0f
)
