package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.SurfaceView
import android.view.View

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws each overlay root in [overlayRoots] onto [canvas], compositing the SurfaceViews captured
 * for it, and counts every fully drawn overlay in [drawnOverlayCount].
 *
 * Stops as soon as the overlay time budget is exceeded. A failing root has its captured
 * surface bitmaps recycled and the loop moves on to the next root; cancellation is rethrown.
 */
internal suspend fun PixelCopyCapturePipeline.drawOverlayWindowsLoop(
    overlayRoots: List<PixelCopyCapturePipeline.ClassifiedViewRoot>,
    skipOverlaySurfaceCompositionForRoots: Set<View?>,
    findOverlaySurfaceViews: (View) -> List<SurfaceView>,
    collectOverlayPatchRects: (View, SurfaceView) -> List<Rect>,
    canvas: Canvas?,
    baseWindowBounds: PixelCopyCapturePipeline.BaseWindowBounds,
    scaleX: Float,
    scaleY: Float,
    destinationBitmap: Bitmap?,
    drawnOverlayCount: Ref.IntRef,
    overlayTimer: Long,
) {
    for (overlayRoot in overlayRoots) {
        // The budget is checked again before each costly step, so one slow root cannot push the
        // capture far past the overlay time limit.
        if (drawOverlayWindowsIsOverlayTimeBudgetExceeded(overlayTimer, overlayRoots)) return
        // Declared outside the try so the catch can recycle bitmaps that were captured before a
        // failure.
        var captures: List<CapturedSurfaceView?> = emptyList()
        try {
            val overlayRootData = overlayRoot.viewRootData
            if (!canDrawOverlayRoot(overlayRootData)) {
                // A root that cannot be drawn is skipped and not counted.
                continue
            }
            val plans = if (overlayRootData.view in skipOverlaySurfaceCompositionForRoots) {
                emptyList()
            } else {
                if (drawOverlayWindowsIsOverlayTimeBudgetExceeded(overlayTimer, overlayRoots)) return
                buildSurfaceViewRenderPlans(
                    listOf(overlayRoot),
                    findOverlaySurfaceViews,
                    collectOverlayPatchRects,
                )
            }

            if (plans.isNotEmpty()) {
                if (drawOverlayWindowsIsOverlayTimeBudgetExceeded(overlayTimer, overlayRoots)) return
                // Surface capture runs on Dispatchers.Default, off the caller's thread.
                captures = withContext(Dispatchers.Default) {
                    captureSurfaceViewsForOverlay(plans)
                }
                if (drawOverlayWindowsIsOverlayTimeBudgetExceeded(overlayTimer, overlayRoots)) {
                    // Returning here skips the catch, so the captured bitmaps must be released
                    // before leaving.
                    recycleCapturedSurfaceBitmaps(captures)
                    return
                }
            }

            drawOverlayRootView(
                canvas = canvas,
                overlayRoot = overlayRootData,
                baseWindowBounds = baseWindowBounds,
                scaleX = scaleX,
                scaleY = scaleY,
            )
            if (captures.isNotEmpty()) {
                compositeCapturedSurfaces(
                    captures = captures,
                    destinationBitmap = destinationBitmap,
                    canvas = canvas,
                    destinationWidth = baseWindowBounds.width,
                    destinationHeight = baseWindowBounds.height,
                    leftOffset = baseWindowBounds.left,
                    topOffset = baseWindowBounds.top,
                )
                if (drawOverlayWindowsIsOverlayTimeBudgetExceeded(overlayTimer, overlayRoots)) {
                    // This root is already fully drawn, so it is counted before returning.
                    drawnOverlayCount.element++
                    return
                }
            }
            // Only roots drawn through to the end are counted; skipped or failed roots are not.
            drawnOverlayCount.element++
        } catch (
            @Suppress("TooGenericExceptionCaught")
            exception: Exception,
        ) {
            // A failure on one root only recycles its own captures, which are still empty if it
            // failed before capture, and the loop moves on unless the caller was cancelled.
            recycleCapturedSurfaceBitmaps(captures)
            if (exception is CancellationException) throw exception
        }
    }
}
