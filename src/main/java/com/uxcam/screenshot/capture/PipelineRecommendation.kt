package com.uxcam.screenshot.capture

/**
 * Pipeline selection recommendation
 */
data class PipelineRecommendation(
    val method: CaptureMethod,
    val confidence: Float,
    val reasons: List<String>,
    val estimatedPerformance: PerformanceProfile
)
