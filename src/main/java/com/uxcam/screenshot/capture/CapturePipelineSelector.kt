/*
 * Chooses which frame capture pipeline handles a request and reports the reason for that choice to
 * telemetry. The device capability profile is assessed once, on first use, and every check reads
 * that cached profile. selectOptimalPipeline and getPipelineRecommendations apply the same rules
 * in the same order. PixelCopy is used when the device, API level, quirk list and window flags
 * allow it, then SurfaceControl, which is never eligible here, then legacy drawing as the
 * catch-all. Pipelines are built lazily, so only those actually chosen are constructed.
 */
package com.uxcam.screenshot.capture

import android.os.Build
import android.view.WindowManager

import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyCapturePipeline

/**
 * Selects optimal capture pipeline based on device capabilities and configuration.
 */
class CapturePipelineSelector(
    private val deviceCapabilities: FrameCaptureDeviceCapabilities,
    private val telemetry: FrameCaptureTelemetry,
    private val config: OrchestratorConfig = OrchestratorConfig()
) {

    /**
     * Assessed on the first check and reused afterwards, so later changes to the device state are
     * not picked up by this selector.
     */
    private val capabilityProfile: CaptureCapabilityProfile by lazy {
        deviceCapabilities.assessCaptureCapabilities()
    }

    /**
     * The Lazy object is kept as its own field so release() can ask isInitialized() without
     * building the pipeline.
     */
    private val pixelCopyPipelineLazy: Lazy<PixelCopyCapturePipeline?> = lazy { PixelCopyCapturePipeline(telemetry, config) }
    private val pixelCopyPipeline: PixelCopyCapturePipeline? by pixelCopyPipelineLazy
    private val legacyPipeline by lazy { LegacyDrawCapturePipeline(telemetry) }
    private val surfaceControlPipeline by lazy { SurfaceControlCapturePipelineExperimental(telemetry) }

    /**
     * Select optimal pipeline based on:
     * - Device PixelCopy compatibility (known quirks)
     * - API level capability detection
     * - Window flags checking (secure content detection)
     */
    fun selectOptimalPipeline(request: FrameCaptureRequest): FrameCapturePipeline {
        // Branches are tried top to bottom, and canUseSurfaceControl always returns false, so in
        // practice the result is PixelCopy or legacy.
        return when {
            // Primary: PixelCopy if device supports and no quirks detected
            canUsePixelCopy(request) && pixelCopyPipeline != null -> {
                telemetry.recordPipelineSelection("PixelCopy", "Device supports PixelCopy and request is compatible")
                pixelCopyPipeline!!
            }

            // Experimental: SurfaceControl
            canUseSurfaceControl(request) -> {
                telemetry.recordPipelineSelection("SurfaceControl", "Device supports SurfaceControl (experimental)")
                surfaceControlPipeline
            }

            // Fallback: Legacy rendering for compatibility
            else -> {
                // Reports the first PixelCopy check that fails, in the same order as
                // canUsePixelCopy. For example, a supported device on API 30 with no quirks but
                // FLAG_SECURE set gets "Fallback to Legacy: Unknown reason".
                val reason = buildString {
                    append("Fallback to Legacy: ")
                    when {
                        !capabilityProfile.supportsPixelCopy -> append("PixelCopy not supported")
                        request.targetApi < Build.VERSION_CODES.O -> append("API level too low")
                        hasKnownPixelCopyIssues() -> append("Known device quirks")
                        else -> append("Unknown reason")
                    }
                }
                telemetry.recordPipelineSelection("LegacyDraw", reason)
                legacyPipeline
            }
        }
    }

    /**
     * Determine if PixelCopy should be used:
     * - Device supports PixelCopy
     * - Target API level 26+
     * - No known PixelCopy quirks
     * - No secure window flags
     */
    private fun canUsePixelCopy(request: FrameCaptureRequest): Boolean {
        // && short-circuits, so the activity's window flags are read only after the profile, API
        // and quirk checks have passed.
        return capabilityProfile.supportsPixelCopy &&
            request.targetApi >= Build.VERSION_CODES.O &&
            !hasKnownPixelCopyIssues() &&
            !hasSecureWindowFlags(request)
    }

    /**
     * Determine if SurfaceControl should be used (experimental)
     * Currently disabled
     */
    private fun canUseSurfaceControl(request: FrameCaptureRequest): Boolean {
        // SurfaceControl is still experimental and not generally available
        return false
    }

    /**
     * Check for known PixelCopy issues among the device quirks
     */
    private fun hasKnownPixelCopyIssues(): Boolean {
        // An empty quirk list yields false. Any one of the three listed quirks is enough to rule
        // out PixelCopy.
        val quirks = capabilityProfile.knownQuirks
        return quirks.any { quirk ->
            quirk in setOf(
                DeviceQuirk.PIXEL_COPY_TIMEOUT,
                DeviceQuirk.SAMSUNG_HARDWARE_LAYER_ISSUE,
                DeviceQuirk.SURFACE_VIEW_CAPTURE_FAILURE
            )
        }
    }

    /**
     * Check for secure window flags that prevent capture
     */
    private fun hasSecureWindowFlags(request: FrameCaptureRequest): Boolean {
        return try {
            // The flags are a bitmask, so the test isolates the FLAG_SECURE bit and ignores all
            // other flags.
            val windowFlags = request.activity.window.attributes.flags
            (windowFlags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        } catch (e: Exception) {
            // Any failure to read the flags counts as secure content, which rules out PixelCopy
            // and leads to the legacy path.
            true // Err on the side of caution
        }
    }

    /**
     * Get pipeline recommendations based on device profile
     */
    fun getPipelineRecommendations(request: FrameCaptureRequest): PipelineRecommendations {
        // Entries are appended in the same preference order that selectOptimalPipeline uses.
        val recommendations = mutableListOf<PipelineRecommendation>()

        // PixelCopy recommendation
        if (canUsePixelCopy(request)) {
            // Copies the device's performance profile and overrides only the expected capture
            // time, 25 ms here.
            recommendations.add(
                PipelineRecommendation(
                    method = CaptureMethod.PIXEL_COPY,
                    confidence = 0.9f,
                    reasons = listOf("Hardware accelerated", "Fast capture", "Native Android API"),
                    expectedPerformance = capabilityProfile.performanceCharacteristics.copy(
                        expectedCaptureTimeMs = 25L
                    )
                )
            )
        }

        // SurfaceControl recommendation (experimental)
        if (canUseSurfaceControl(request)) {
            // Never added while canUseSurfaceControl returns false.
            recommendations.add(
                PipelineRecommendation(
                    method = CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL,
                    confidence = 0.3f,
                    reasons = listOf("Experimental", "Not generally available"),
                    expectedPerformance = capabilityProfile.performanceCharacteristics.copy(
                        expectedCaptureTimeMs = 15L
                    )
                )
            )
        }

        // Legacy always available as fallback
        recommendations.add(
            PipelineRecommendation(
                method = CaptureMethod.LEGACY_DRAW,
                confidence = 1.0f,
                reasons = listOf("Universal compatibility", "Fallback option"),
                expectedPerformance = capabilityProfile.performanceCharacteristics.copy(
                    expectedCaptureTimeMs = 60L
                )
            )
        )

        // Added in order of preference, as selectOptimalPipeline picks; confidence says how surely each works.
        val recommended = recommendations.first()
        // The legacy entry is always appended, so first() never hits an empty list. When PixelCopy
        // is usable it is recommended at 0.9, even though legacy carries 1.0.
        return PipelineRecommendations(recommended, recommendations, capabilityProfile)
    }

    /**
     * Clean up resources
     */
    fun release() {
        // Skips the release when the PixelCopy pipeline was never created, so cleanup never builds
        // one just to free it.
        if (pixelCopyPipelineLazy.isInitialized()) {
            pixelCopyPipeline?.release()
        }
    }
}
