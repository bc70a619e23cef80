/*
 * Holds capture timeouts, fallback size limits and occlusion and scroll settings as an immutable
 * value; copy() can override single fields while the rest keep these defaults.
 */
package com.uxcam.screenshot.capture

/**
 * maxPoolSizeBytes computes 100 * 1024 * 1024 in Int arithmetic to 104,857,600, which fits in Int
 * before widening to Long.
 */
data class OrchestratorConfig(
    val captureTimeoutMs: Long = 5000L,
    val fallbackTimeoutMs: Long = 3000L,
    val enableFallback: Boolean = true,
    val fallbackMaxWidth: Int = 1080,
    val fallbackMaxHeight: Int = 1920,
    val maxPoolSizeBytes: Long = 100 * 1024 * 1024,
    val enableOcclusionProcessing: Boolean = true,
    val enableScrollDeltaCompensation: Boolean = true,
    val maxCompensationPx: Int = 100,
    val enableVelocityGating: Boolean = true,
    val velocityThresholdPxPerMs: Float = 1.25f,
    val gatingTimeoutMs: Long = 200L
)
