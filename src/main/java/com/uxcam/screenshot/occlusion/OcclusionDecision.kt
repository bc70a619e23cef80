package com.uxcam.screenshot.occlusion

/**
 * The resolved occlusion outcome for a specific screen.
 *
 * Each field represents one occlusion category:
 *
 * - [fullScreen] — an effect covering the entire screen.
 * - [viewLevel] — per-view occlusion applied to parts of the screen.
 *
 * Both fields can be non-null simultaneously.
 *
 * @property fullScreen The resolved full-screen occlusion, or null if none.
 * @property viewLevel The resolved view-level occlusion, or null if none.
 */
internal data class OcclusionDecision(
    val fullScreen: FullScreenOcclusion?,
    val viewLevel: ViewLevelOcclusion?,
)
