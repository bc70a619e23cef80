package com.uxcam.screenshot.capture

import android.graphics.Canvas
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion

/**
 * Apply all occlusions to the frame bitmap.
 *
 * ALL errors are caught silently: if anything goes wrong, the frame processed so far
 * is returned as it is. Occlusion sources that failed simply won't be applied.
 */
internal suspend fun OcclusionProcessor.processOcclusionsFrame(
    request: FrameCaptureRequest,
    precomputedFrame: CapturedFrame,
    precomputedOcclusionSnapshot: OcclusionSnapshot?
): CapturedFrame {
    var currentFrame: CapturedFrame = precomputedFrame

    val activityScreenTagName = request.screenTagName ?: request.activity.javaClass.simpleName
    // If this lookup fails, the names carried by the request are used instead.
    val currentScreenName = try {
        ScreenshotModule.getInstance().occlusionScreenState.current()
    } catch (_: Exception) {
        null
    }

    val resolvedCurrentScreenName = firstNonBlank(
        currentScreenName?.screenName,
        request.occlusionScreenName
    )
    val resolvedPreviousScreenName = firstNonBlank(
        currentScreenName?.previousScreenName,
        request.previousScreenName
    )

    // Lookup order for full-screen occlusions is current screen, then activity tag, then previous
    // screen, with blanks and repeats dropped. For example, current "Home", tag "MainActivity" and
    // previous "Home" give ["Home", "MainActivity"].
    val candidateScreenNames = listOfNotNull(
        resolvedCurrentScreenName.takeIf { !it.isNullOrBlank() },
        activityScreenTagName.takeIf { it.isNotBlank() && it != resolvedCurrentScreenName },
        resolvedPreviousScreenName?.takeIf {
            it.isNotBlank() && it != resolvedCurrentScreenName && it != activityScreenTagName
        }
    )

    val timer = telemetry.startCaptureTimer()

    try {
        if (config.enableOcclusionValidation && currentFrame.occlusionSnapshot != null) {
            // Validation checks the frame's own snapshot, before orientation filtering, not the
            // precomputed one.
            validateOcclusionSnapshot(currentFrame.occlusionSnapshot!!, request)
        }

        val fallbackSnapshot = currentFrame.occlusionSnapshot
        var snapshot = precomputedOcclusionSnapshot ?: fallbackSnapshot

        // If snapshot orientation doesn't match bitmap orientation, drop the snapshots
        // so they are not applied to the rotated bitmap.
        val orientationMismatch = snapshot != null &&
            snapshot.contentWidth > 0f &&
            snapshot.contentHeight > 0f &&
            (snapshot.contentWidth > snapshot.contentHeight) !=
            (currentFrame.bitmap.width > currentFrame.bitmap.height)
        // A mismatch drops both the frame's own snapshot and the latched one, for example
        // 2400x1080 content on a 1080x2400 bitmap. A zero content size skips the check.
        if (orientationMismatch) {
            currentFrame = currentFrame.copy(occlusionSnapshot = null)
        }

        val filteredLatchedSnapshot = if (orientationMismatch) {
            null
        } else {
            precomputedOcclusionSnapshot
        }
        if (orientationMismatch) {
            snapshot = null
        }

        val bitmap = currentFrame.bitmap
        val canvas = Canvas(bitmap)

        // Apply full-screen occlusions first (if any)
        var fullScreenAiHandoffHandled = false
        // The first candidate name that has a full-screen occlusion wins.
        val fullScreenOcclusion = candidateScreenNames
            .firstNotNullOfOrNull { getFullScreenOcclusion(it) }
        if (fullScreenOcclusion != null) {
            applyFullScreenOcclusion(canvas, bitmap, fullScreenOcclusion, request.activity)
            fullScreenAiHandoffHandled = fullScreenOcclusion is UXCamAITextOcclusion
            // A non-AI full-screen occlusion already covers the whole frame, so the remaining
            // layers are skipped. An AI text occlusion still lets them run.
            if (!fullScreenAiHandoffHandled) {
                val durationMs = timer.stop()
                return createProcessedFrame(currentFrame, durationMs, true)
            }
        }

        // Apply occlusions using the frozen result-time snapshot.
        applyRegistryOcclusions(canvas, request, currentFrame, filteredLatchedSnapshot, activityScreenTagName)

        // Apply transition-start snapshot AFTER registry occlusions.
        val transitionSnapshot = transitionOcclusionSnapshot
        transitionSnapshot?.let { applyTransitionOcclusions(canvas, request, currentFrame, it) }

        // Apply cross-platform manual occlusions.
        applyCrossPlatformOcclusions(canvas, request, currentFrame)

        // Re-apply legacy manual occlusions.
        applyLegacyManualOcclusions(canvas, request, currentFrame)

        applyComposeOcclusions(canvas, request, currentFrame)
        if (FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED)) {
            // This gets whichever snapshot survived the orientation check, latched first, or null.
            applyWebViewOcclusions(canvas, request, currentFrame, snapshot)
        }

        // Apply secure window occlusion
        applySecureWindowOcclusion(canvas, request)

        if (config.enableKeyboardOverlay) {
            applyKeyboardOverlayInsets(canvas, request, currentFrame)
        }
    } catch (e: Exception) {
        // Masking or snapshot issue — return the frame processed so far
        return currentFrame
    }

    try {
        // Track timing
        return createProcessedFrame(currentFrame, timer.stop(), true)
    } catch (_: Exception) {
        return currentFrame
    }
}
