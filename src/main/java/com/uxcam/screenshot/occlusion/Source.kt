package com.uxcam.screenshot.occlusion

/**
 * Marker for the input source an [OcclusionRule] came from.
 */
internal enum class Source { API, MANUAL, CONFIG }
