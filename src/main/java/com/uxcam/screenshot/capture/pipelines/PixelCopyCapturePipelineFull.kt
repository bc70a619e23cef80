/*
 * Captures one frame of an activity into a caller-supplied bitmap: PixelCopy copies the window,
 * then SurfaceView contents and overlay windows such as dialogs are painted over it.
 * executeCapture calls performPixelCopyCapture, which waits on the main thread for an attached
 * decor view and a Choreographer frame. In that frame it measures occlusion rects and scroll
 * positions, requests the copy on a private HandlerThread, and retries up to three times. Once the
 * copy lands, applyScrollCompensation shifts the rects by how far scrollable views moved in
 * between, or drops the frame when the shift is too large. On success, drawSurfaceViews composites
 * the base window's SurfaceViews and hands back their roots so drawOverlayWindows does not
 * composite them a second time; all view access goes through Dispatchers.Main.immediate, and every
 * extra bitmap made along the way is recycled here.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Choreographer
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FrameCapturePipeline
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata
import com.uxcam.screenshot.capture.OcclusionRectSnapshot
import com.uxcam.screenshot.capture.OcclusionRootSnapshot
import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.PipelineCapabilities
import com.uxcam.screenshot.capture.ScrollDelta
import com.uxcam.screenshot.capture.ScrollPosition
import com.uxcam.screenshot.capture.ScrollSnapshot
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import com.uxcam.screenshot.helper.OverlaySurfaceFinder
import com.uxcam.screenshot.utils.WindowUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * PixelCopy API-based frame capture pipeline.
 * Uses PixelCopy.request for primary capture with fallbacks.
 */
internal class PixelCopyCapturePipeline(
    private val telemetry: FrameCaptureTelemetry,
    private val config: OrchestratorConfig = OrchestratorConfig(),
) : FrameCapturePipeline {


    companion object {
        private const val TAG = "PixelCopyCapture"
        /**
         * Overlay roots whose tree, root included, holds more views than this are skipped by
         * canDrawOverlayRoot and recorded as "too_many_views". countViews walks the whole tree to
         * decide.
         */
        private const val MAX_OVERLAY_VIEW_COUNT = 200
        /**
         * Milliseconds drawOverlayWindows may spend, counted from its start. The budget is checked
         * before each overlay root and after each overlay's surface capture; once exceeded, the
         * remaining overlays are skipped.
         */
        private const val MAX_OVERLAY_DRAW_TIME_MS = 50L
        /**
         * How long registerPreDraw keeps retrying, once per frame, for an attached decor view. The
         * time is counted from the first attempt, and after 300 ms it goes ahead even if the decor
         * view is still missing or detached.
         */
        private const val SNAPSHOT_AWAIT_TIMEOUT_MS = 300L
    }

    // WebView coordinate cache
    @Volatile private var lastWebViewIds: Set<Int>? = null
    @Volatile private var lastWebViewRects: List<WebViewRectSnapshot>? = null

    // Dedicated background thread for PixelCopy callbacks
    private val handlerThreadLazy: Lazy<HandlerThread> = lazy {
        // Created and started only on first use through getHandler(), so a pipeline that never
        // copies starts no thread. release() checks isInitialized for the same reason.
        HandlerThread(TAG).apply { start() }
    }
    private val handlerLazy: Lazy<android.os.Handler> = lazy {
        // Bound to the private thread's looper. PixelCopy delivers its callbacks here and retries
        // are posted here, so code in those callbacks runs off the main thread and must move to it
        // before touching views.
        android.os.Handler(getHandlerThread().looper)
    }

    // Compositing state
    private val surfaceCompositePaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    /**
     * Resolves the base decor view itself and delegates. Like the overload below, it reads view
     * roots and window tokens; the other callers do this inside Dispatchers.Main.immediate and
     * pass the decor view in.
     */
    private fun classifyCaptureRoots(request: FrameCaptureRequest): List<ClassifiedViewRoot> =
        classifyCaptureRoots(request, getBaseDecorView(request))

    /**
     * Classifies every view root of the request relative to the base decor view.
     */
    private fun classifyCaptureRoots(
        request: FrameCaptureRequest,
        baseDecorView: View,
    ): List<ClassifiedViewRoot> {
        // Both references are taken once. Each root's view is compared by identity with the base
        // root view, and window tokens by identity with the base token.
        val baseRootView = baseDecorView.rootView
        val baseToken = baseDecorView.windowToken
        return request.viewRoots.map { viewRootData ->
            val kind = when {
                // Tested first, so the activity's own window is BASE even though it shares its own
                // token and would also pass the overlay test.
                viewRootData.view.rootView === baseRootView -> ViewRootKind.BASE
                // Roots failing both tests, such as a window with a different token and a
                // non-dialog type, are IGNORED. They are skipped by surface planning and by
                // overlay drawing alike.
                shouldTreatAsOverlayRoot(viewRootData, baseToken) -> ViewRootKind.OVERLAY
                else -> ViewRootKind.IGNORED
            }
            ClassifiedViewRoot(viewRootData, kind)
        }
    }

    /**
     * Applies scroll compensation to correct occlusion rect positions for drawing.
     *
     * Strategy: subtract the scroll delta measured between the before-positions and the
     * current positions from recorded rect positions so they match the bitmap coordinate system.
     */
    private fun applyScrollCompensation(
        measurement: FrameMeasurement,
        request: FrameCaptureRequest,
        captureTimeMs: Long,
    ): CompensationResult {
        // Called from the PixelCopy callback on the private handler thread, after the copy has
        // landed. It lines up the occlusion rects measured in the frame callback with the bitmap.
        // Every early or failing path returns the snapshot untouched, with zero delta and no drop.
        val occlusionSnapshot = measurement.snapshot
        val beforeScrollPositions = measurement.beforeScrollPositions
        val ancestryByViewId = measurement.ancestryByViewId

        // Skip if no before-positions captured
        if (beforeScrollPositions.isEmpty()) {
            // Empty when compensation is off, or when no scrollable view was found at measurement
            // time, so there is nothing to compare against.
            return CompensationResult(
                snapshot = occlusionSnapshot,
                maxDeltaPx = 0f,
                droppedFrame = false,
            )
        }

        return try {
            // Read the current ScrollPositions on the main thread
            val afterScrollPositions: Map<Int, Map<Int, ScrollPosition>> = runBlocking(Dispatchers.Main.immediate) {
                try {
                    captureScrollPositions(request.viewRoots)
                } catch (e: Exception) {
                    emptyMap()
                }
            }

            // Nothing scrollable remains, for example because the list left the window between
            // measurement and copy, so no delta can be computed.
            if (afterScrollPositions.isEmpty()) {
                return CompensationResult(
                    snapshot = occlusionSnapshot,
                    maxDeltaPx = 0f,
                    droppedFrame = false,
                )
            }

            // Precompute scrollDeltaByViewId for all rect IDs to find max magnitude.
            // Prefer ancestry-based delta; fall back to cumulative
            // parent-chain walk when ancestry is not available.
            val scrollDeltaByViewId = mutableMapOf<Int, ScrollDelta>()
            var maxDeltaMagnitude = 0f

            if (occlusionSnapshot != null) {
                for (rootSnapshot in occlusionSnapshot.roots) {
                    // Roots are matched by the identity hash of their root view, the same key
                    // captureScrollPositions used. A root missing from either map contributes no
                    // delta, and its rects keep their measured positions.
                    val viewRootHash = System.identityHashCode(rootSnapshot.rootData.view)
                    val beforeRootPositions = beforeScrollPositions[viewRootHash] ?: continue
                    val afterRootPositions = afterScrollPositions[viewRootHash] ?: continue

                    for (rect in rootSnapshot.rects) {
                        val viewId = rect.viewId
                        val ancestors = ancestryByViewId[viewId]
                        // An ancestry chain is built only by collectFrameMeasurement; the lite
                        // measurement used by performPixelCopyCapture leaves it empty. In that
                        // case the parent-chain walk over the before map decides, and it gives
                        // zero unless the rect's own view was recorded as scrollable.
                        val delta = if (ancestors != null && ancestors.isNotEmpty()) {
                            computeDeltaFromAncestry(ancestors, beforeRootPositions, afterRootPositions, viewId)
                        } else {
                            computeCumulativeScrollDelta(viewId, beforeRootPositions, afterRootPositions)
                        }
                        scrollDeltaByViewId[viewId] = delta

                        // Only the largest magnitude over all rects decides between keeping,
                        // shifting and dropping the frame.
                        val mag = delta.magnitude()
                        if (mag > maxDeltaMagnitude) {
                            maxDeltaMagnitude = mag
                        }
                    }

                }
            }

            // No scrolling detected
            if (maxDeltaMagnitude == 0f) {
                // Nothing moved between measurement and copy, so the rects already match the
                // bitmap and the snapshot passes through unchanged.
                return CompensationResult(
                    snapshot = occlusionSnapshot,
                    maxDeltaPx = 0f,
                    droppedFrame = false,
                )
            }

            // Delta exceeds threshold — drop the frame
            if (maxDeltaMagnitude > config.maxCompensationPx) {
                // The shift is too large to trust, so the frame is reported dropped together with
                // its delta, and performPixelCopyCapture copies again while attempts remain. For
                // instance, with a 100 px limit, a list that scrolled 150 px in the gap does not
                // keep this frame.
                telemetry.recordFrameDropped("delta_exceeds_threshold", maxDeltaMagnitude)
                return CompensationResult(
                    snapshot = occlusionSnapshot,
                    maxDeltaPx = maxDeltaMagnitude,
                    droppedFrame = true,
                )
            }

            // Apply compensation: shift rect positions by -delta so they match the bitmap coordinate system.
            // Rects that end up empty after clamping are dropped.
            val compensatedSnapshot = if (occlusionSnapshot != null) {
                val compensatedRoots = mutableListOf<OcclusionRootSnapshot>()
                for (rootSnapshot in occlusionSnapshot.roots) {
                    val compensatedRects = mutableListOf<OcclusionRectSnapshot>()
                    for (rect in rootSnapshot.rects) {
                        // A rect whose root was missing from one of the maps has no entry and
                        // moves by zero.
                        val delta = scrollDeltaByViewId[rect.viewId] ?: ScrollDelta(0f, 0f)
                        val compensatedRect: OcclusionRectSnapshot? = if (delta.dx != 0f || delta.dy != 0f) {
                            // The rect shifts against the scroll. Content whose scrollY grew by
                            // 120 moved up on screen, so a rect measured with its top at 500 is
                            // placed with its top at 380. The window rect is the starting point,
                            // and the result is taken as bitmap coordinates.
                            val bitmapRectF = RectF(rect.windowRect).apply {
                                offset(-delta.dx, -delta.dy)
                            }

                            val mapWidth =
                                (rootSnapshot.rootData.winFrame.right - rootSnapshot.rootData.winFrame.left)
                                    .toFloat()
                            val mapHeight =
                                (rootSnapshot.rootData.winFrame.bottom - rootSnapshot.rootData.winFrame.top)
                                    .toFloat()

                            // Prefer the root view size for clamping
                            var bitmapWidth = mapWidth
                            var bitmapHeight = mapHeight
                            // The root view's size wins when both sides are positive. Otherwise,
                            // or if reading it throws, the window frame size from the request
                            // stays in use for clamping.
                            try {
                                val rootView = rootSnapshot.rootData.view.rootView
                                if (rootView.width > 0 && rootView.height > 0) {
                                    bitmapWidth = rootView.width.toFloat()
                                    bitmapHeight = rootView.height.toFloat()
                                }
                            } catch (e: Exception) {
                                // Fallback to window frame dimensions
                            }

                            // Only the upper edges are clamped, to the bitmap size; negative edges
                            // pass through. With a height of 2000, a rect spanning 1950–2100
                            // becomes 1950–2000 and is kept, while 2050–2200 becomes 2000–2000, is
                            // empty, and is dropped.
                            val bitmapRect = when {
                                bitmapWidth <= 0 || bitmapHeight <= 0 -> null
                                else -> RectF(
                                    bitmapRectF.left.coerceAtMost(bitmapWidth),
                                    bitmapRectF.top.coerceAtMost(bitmapHeight),
                                    bitmapRectF.right.coerceAtMost(bitmapWidth),
                                    bitmapRectF.bottom.coerceAtMost(bitmapHeight),
                                ).takeUnless { it.isEmpty }
                            }

                            // Reconstruct the window rect from the compensated rect using the window frame
                            bitmapRect?.let { bRect ->
                                val compensatedWindowRect = RectF(
                                    bRect.left + rootSnapshot.rootData.winFrame.left,
                                    bRect.top + rootSnapshot.rootData.winFrame.top,
                                    bRect.right + rootSnapshot.rootData.winFrame.left,
                                    bRect.bottom + rootSnapshot.rootData.winFrame.top,
                                )
                                // The new rect keeps the view id, source and class name; only its
                                // bitmap and window rects change. The window rect is the bitmap
                                // rect offset by the window frame's left and top, so with a frame
                                // top of 80 a top of 380 becomes 460.
                                OcclusionRectSnapshot(rect.viewId, bRect, compensatedWindowRect, rect.source, rect.viewClassName)
                            }
                        } else {
                            // Rects with zero delta are kept as the same object, untouched.
                            rect
                        }
                        if (compensatedRect != null) {
                            compensatedRects.add(compensatedRect)
                        }
                    }
                    // Every root stays in the list, even when all its rects were dropped, so the
                    // roots keep their count and order.
                    compensatedRoots.add(rootSnapshot.copy(rects = compensatedRects))
                }

                // The returned snapshot carries the after positions and the copy time, replacing
                // the measurement's scroll data. Later readers therefore see scroll state that
                // matches the bitmap.
                val adjustedScrollSnapshot = ScrollSnapshot(
                    positions = afterScrollPositions,
                    capturedAtMs = captureTimeMs,
                )
                OcclusionSnapshot(
                    roots = compensatedRoots,
                    capturedAtMs = captureTimeMs,
                    scrollSnapshot = adjustedScrollSnapshot,
                )
            } else {
                occlusionSnapshot
            }

            // Emit one telemetry event per view with non-zero delta
            for ((viewId, delta) in scrollDeltaByViewId) {
                val mag = delta.magnitude()
                if (mag > 0f) {
                    telemetry.recordCompensationApplied(delta.dx, delta.dy, mag)
                }
            }

            CompensationResult(
                snapshot = compensatedSnapshot,
                maxDeltaPx = maxDeltaMagnitude,
                droppedFrame = false,
            )
        } catch (e: Exception) {
            // On exception, return unchanged snapshot
            CompensationResult(
                snapshot = occlusionSnapshot,
                maxDeltaPx = 0f,
                droppedFrame = false,
            )
        }
    }

    /**
     * Variant of applyScrollCompensation for callers already on the main thread.
     * All ScrollPosition reads happen inline.
     */
    private fun applyScrollCompensationOnMain(
        measurement: FrameMeasurement,
        request: FrameCaptureRequest,
        captureTimeMs: Long,
    ): CompensationResult {
        // The same algorithm as applyScrollCompensation, with three differences. The after
        // positions are read inline, so it must itself run on the main thread. A failure reading
        // them returns at once. The clamping size starts from the window frame before the root
        // view's size is tried. The drop threshold and telemetry behave the same.
        val occlusionSnapshot = measurement.snapshot
        val beforeScrollPositions = measurement.beforeScrollPositions
        val ancestryByViewId = measurement.ancestryByViewId

        if (beforeScrollPositions.isEmpty()) {
            return CompensationResult(occlusionSnapshot, 0f, false)
        }

        // Views are read directly here. Unlike the other variant, there is no runBlocking hop to
        // the main thread, so the caller has to be there already.
        val afterScrollPositions: Map<Int, Map<Int, ScrollPosition>> = try {
            captureScrollPositions(request.viewRoots)
        } catch (e: Exception) {
            return CompensationResult(occlusionSnapshot, 0f, false)
        }

        if (afterScrollPositions.isEmpty()) {
            return CompensationResult(occlusionSnapshot, 0f, false)
        }

        return try {
            val scrollDeltaByViewId = mutableMapOf<Int, ScrollDelta>()
            var maxDeltaMagnitude = 0f

            if (occlusionSnapshot != null) {
                for (rootSnapshot in occlusionSnapshot.roots) {
                    val viewRootHash = System.identityHashCode(rootSnapshot.rootData.view)
                    val beforeRootPositions = beforeScrollPositions[viewRootHash] ?: continue
                    val afterRootPositions = afterScrollPositions[viewRootHash] ?: continue

                    for (rect in rootSnapshot.rects) {
                        val viewId = rect.viewId
                        val ancestors = ancestryByViewId[viewId]
                        val delta = if (ancestors != null && ancestors.isNotEmpty()) {
                            computeDeltaFromAncestry(ancestors, beforeRootPositions, afterRootPositions, viewId)
                        } else {
                            computeCumulativeScrollDelta(viewId, beforeRootPositions, afterRootPositions)
                        }
                        scrollDeltaByViewId[viewId] = delta

                        val mag = delta.magnitude()
                        if (mag > maxDeltaMagnitude) {
                            maxDeltaMagnitude = mag
                        }
                    }
                }
            }

            if (maxDeltaMagnitude == 0f) {
                return CompensationResult(occlusionSnapshot, 0f, false)
            }

            if (maxDeltaMagnitude > config.maxCompensationPx) {
                telemetry.recordFrameDropped("delta_exceeds_threshold", maxDeltaMagnitude)
                // The same drop rule applies: over the limit, the untouched snapshot goes back
                // flagged as dropped, and the caller decides whether to copy again.
                return CompensationResult(occlusionSnapshot, maxDeltaMagnitude, true)
            }

            val compensatedSnapshot = if (occlusionSnapshot != null) {
                val compensatedRoots = mutableListOf<OcclusionRootSnapshot>()
                for (rootSnapshot in occlusionSnapshot.roots) {
                    val compensatedRects = mutableListOf<OcclusionRectSnapshot>()
                    for (rect in rootSnapshot.rects) {
                        val delta = scrollDeltaByViewId[rect.viewId] ?: ScrollDelta(0f, 0f)
                        val compensatedRect: OcclusionRectSnapshot? = if (delta.dx != 0f || delta.dy != 0f) {
                            val bitmapRectF = RectF(rect.windowRect).apply {
                                offset(-delta.dx, -delta.dy)
                            }

                            var bitmapWidth =
                                (rootSnapshot.rootData.winFrame.right - rootSnapshot.rootData.winFrame.left)
                                    .toFloat()
                            var bitmapHeight =
                                (rootSnapshot.rootData.winFrame.bottom - rootSnapshot.rootData.winFrame.top)
                                    .toFloat()
                            try {
                                val rootView = rootSnapshot.rootData.view.rootView
                                if (rootView.width > 0 && rootView.height > 0) {
                                    bitmapWidth = rootView.width.toFloat()
                                    bitmapHeight = rootView.height.toFloat()
                                }
                            } catch (e: Exception) {
                                // Fallback to window frame dimensions
                            }

                            val bitmapRect = when {
                                bitmapWidth <= 0 || bitmapHeight <= 0 -> null
                                else -> RectF(
                                    bitmapRectF.left.coerceAtMost(bitmapWidth),
                                    bitmapRectF.top.coerceAtMost(bitmapHeight),
                                    bitmapRectF.right.coerceAtMost(bitmapWidth),
                                    bitmapRectF.bottom.coerceAtMost(bitmapHeight),
                                ).takeUnless { it.isEmpty }
                            }

                            bitmapRect?.let { bRect ->
                                val compensatedWindowRect = RectF(
                                    bRect.left + rootSnapshot.rootData.winFrame.left,
                                    bRect.top + rootSnapshot.rootData.winFrame.top,
                                    bRect.right + rootSnapshot.rootData.winFrame.left,
                                    bRect.bottom + rootSnapshot.rootData.winFrame.top,
                                )
                                OcclusionRectSnapshot(rect.viewId, bRect, compensatedWindowRect, rect.source, rect.viewClassName)
                            }
                        } else {
                            rect
                        }
                        if (compensatedRect != null) {
                            compensatedRects.add(compensatedRect)
                        }
                    }
                    compensatedRoots.add(rootSnapshot.copy(rects = compensatedRects))
                }

                val adjustedScrollSnapshot = ScrollSnapshot(
                    positions = afterScrollPositions,
                    capturedAtMs = captureTimeMs,
                )
                OcclusionSnapshot(
                    roots = compensatedRoots,
                    capturedAtMs = captureTimeMs,
                    scrollSnapshot = adjustedScrollSnapshot,
                )
            } else {
                occlusionSnapshot
            }

            for ((viewId, delta) in scrollDeltaByViewId) {
                val mag = delta.magnitude()
                if (mag > 0f) {
                    telemetry.recordCompensationApplied(delta.dx, delta.dy, mag)
                }
            }

            CompensationResult(compensatedSnapshot, maxDeltaMagnitude, false)
        } catch (e: Exception) {
            CompensationResult(occlusionSnapshot, 0f, false)
        }
    }

    /**
     * Builds render plans for every visible SurfaceView under the non-ignored roots,
     * together with the rects of views overlapping each SurfaceView.
     */
    private fun buildSurfaceViewRenderPlans(
        classifiedRoots: List<ClassifiedViewRoot>,
        findSurfaceViews: (View) -> List<SurfaceView>,
        collectPatchRects: (View, SurfaceView) -> List<Rect>,
    ): List<SurfaceViewRenderPlan> {
        // Reads view state, so both callers run it inside Dispatchers.Main.immediate. The
        // SurfaceView finder and the patch collector come in as functions.
        val surfacePlans = mutableListOf<SurfaceViewRenderPlan>()
        for (classifiedRoot in classifiedRoots) {
            if (classifiedRoot.kind == ViewRootKind.IGNORED) continue
            val rootView = classifiedRoot.viewRootData.view
            val surfaceViews =
                try {
                    // A finder failure costs only this root's SurfaceViews; the next root is still
                    // searched.
                    findSurfaceViews(rootView)
                } catch (e: Exception) {
                    emptyList()
                }
            for (surfaceView in surfaceViews) {
                // Hidden or zero-sized SurfaceViews show nothing on screen, so they get no plan
                // and no bitmap is allocated for them.
                if (!surfaceView.isShown || surfaceView.width <= 0 || surfaceView.height <= 0)
                    continue
                val patchRects =
                    try {
                        // These are the bounds of other visible views lying over this SurfaceView.
                        // Compositing pastes them back after drawing the surface, so they stay on
                        // top. A failure here leaves the surface drawn over those views.
                        collectPatchRects(rootView, surfaceView)
                    } catch (e: Exception) {
                        emptyList()
                    }
                surfacePlans.add(
                    SurfaceViewRenderPlan(
                        surfaceView = surfaceView,
                        rootView = rootView,
                        overlayPatchRects = patchRects,
                    )
                )
            }
        }
        return surfacePlans
    }

    private fun canDrawOverlayRoot(
        viewRootData: ViewRootData,
    ): Boolean {
        // The checks run cheapest first. FLAG_SECURE windows are never drawn into the frame, and
        // each skip is recorded. Detached roots have nothing to draw. Only after both checks is
        // the tree counted.
        if (isSecureWindow(viewRootData)) {
            telemetry.recordSecureContentSkipped("PixelCopy-Overlay")
            return false
        }

        if (!viewRootData.view.isAttachedToWindow) {
            return false
        }

        // For example, a popup holding 250 views is skipped and recorded with that count.
        val totalViews = countViews(viewRootData.view)
        if (totalViews > MAX_OVERLAY_VIEW_COUNT) {
            telemetry.recordOverlaySkipped("too_many_views", totalViews)
            return false
        }

        return true
    }

    // Capture all SurfaceViews concurrently using coroutineScope
    private suspend fun captureAllSurfaceViews(
        surfacePlans: List<SurfaceViewRenderPlan>,
    ): List<Pair<CapturedSurface, SurfaceViewRenderPlan>> {
        // Starts one child coroutine per plan and waits for all of them. Surfaces that could not
        // be captured come back null and are left out, and the rest keep the order of the plans.
        // If a child throws, coroutineScope cancels the others and rethrows to the caller, which
        // catches it.
        return coroutineScope {
            val deferredResults = surfacePlans.map { plan ->
                async { plan to captureSurfaceView(plan.surfaceView) }
            }
            deferredResults.awaitAll()
                .mapNotNull { (plan, captured) -> captured?.let { it to plan } }
        }
    }

    private fun captureScrollPositions(
        viewRoots: List<ViewRootData>,
    ): Map<Int, Map<Int, ScrollPosition>> {
        // Keyed first by the root view's identity hash, then by each scrollable view's identity
        // hash. Roots without any scrollable view get no entry, so an empty result means nothing
        // to compare, and callers skip compensation. A root that throws is left out on its own.
        val result = mutableMapOf<Int, Map<Int, ScrollPosition>>()
        for (rootData in viewRoots) {
            try {
                val rootHash = System.identityHashCode(rootData.view)
                val positions = mutableMapOf<Int, ScrollPosition>()
                collectScrollPositionsRecursive(rootData.view, positions)
                if (positions.isNotEmpty()) {
                    result[rootHash] = positions
                }
            } catch (e: Exception) {
                // Skip root on error
            }
        }
        return result
    }

    // Captures a single SurfaceView via PixelCopy, with a Flutter renderer fallback
    private suspend fun captureSurfaceView(surfaceView: SurfaceView): CapturedSurface? {
        // Detect Flutter surface for fallback handling
        val isFlutter = isFlutterSurfaceView(surfaceView)

        // phase 1 — main thread: read position/size.
        val screenPos = IntArray(2)
        var isReady = false
        var captureWidth = 0
        var captureHeight = 0
        // Position and size are read on the main thread. The screen location is where the captured
        // bitmap is later placed in the frame. A detached SurfaceView gives null.
        withContext(Dispatchers.Main.immediate) {
            if (surfaceView.isAttachedToWindow) {
                surfaceView.getLocationOnScreen(screenPos)
                captureWidth = surfaceView.width
                captureHeight = surfaceView.height
                isReady = true
            }
        }
        if (!isReady || captureWidth <= 0 || captureHeight <= 0) return null

        val holder = surfaceView.holder ?: return null
        val surface = holder.surface
        // A surface not yet created, or already destroyed, cannot be copied, so no bitmap is
        // allocated for it.
        if (surface == null || !surface.isValid) return null

        val surfaceFrame = holder.surfaceFrame
        // The buffer size from surfaceFrame is used when known, since it may differ from the
        // view's size. The bitmap is allocated at buffer size and later scaled into the view's
        // area. For example, a 1280×720 buffer shown in a 1080×608 view is copied at 1280×720.
        val surfaceWidth = if (surfaceFrame.width() > 0) surfaceFrame.width() else captureWidth
        val surfaceHeight = if (surfaceFrame.height() > 0) surfaceFrame.height() else captureHeight
        val sourceRect = Rect(0, 0, surfaceWidth, surfaceHeight)

        // phase 2 — create bitmap and request PixelCopy.
        val outputBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888)
        // Suspends until PixelCopy answers on the private handler thread. A request that throws
        // resumes with false, instead of leaving the coroutine waiting.
        val pixelCopySuccess =
            suspendCancellableCoroutine { cont ->
                try {
                    PixelCopy.request(
                        holder.surface,
                        sourceRect,
                        outputBitmap,
                        { result ->
                            cont.resume(result == PixelCopy.SUCCESS)
                        },
                        getHandler(),
                    )
                } catch (e: Exception) {
                    cont.resume(false)
                }
            }
        if (pixelCopySuccess) {
            // The position and size are the view's on-screen values, not the buffer's, so
            // compositing scales the bitmap into the view's bounds.
            return CapturedSurface(outputBitmap, screenPos[0], screenPos[1], captureWidth, captureHeight)
        }
        // Freed at once on failure; no caller ever sees this bitmap.
        outputBitmap.recycle()

        if (!isFlutter) return null

        val fallbackBitmap = tryFlutterRendererBitmap(surfaceView)
        if (fallbackBitmap != null) {
            return CapturedSurface(fallbackBitmap, screenPos[0], screenPos[1], captureWidth, captureHeight)
        }
        return null
    }

    /**
     * Keeps 0 ≤ left ≤ right ≤ maxWidth, and the same vertically. A rect crossing the edge
     * shrinks, and one fully outside collapses to zero size, which callers skip. In a 1080×2000
     * bitmap, (-10, 50, 300, 5000) becomes (0, 50, 300, 2000).
     */
    private fun clampRect(rect: Rect, maxWidth: Int, maxHeight: Int): Rect {
        val left = rect.left.coerceIn(0, maxWidth)
        val top = rect.top.coerceIn(0, maxHeight)
        val right = rect.right.coerceIn(left, maxWidth)
        val bottom = rect.bottom.coerceIn(top, maxHeight)
        return Rect(left, top, right, bottom)
    }

    /**
     * Full measurement: occlusion snapshot, optional ScrollPosition capture and
     * scrollable ancestry for the snapshot's rects.
     */
    private suspend fun collectFrameMeasurement(request: FrameCaptureRequest): FrameMeasurement {
        // Uses the uptime clock, the same clock performPixelCopyCapture uses for its deadlines.
        val measurementTime = SystemClock.uptimeMillis()

        val nativeSnapshot: OcclusionSnapshot? = try {
            // Without a snapshot provider, or when it throws, the measurement carries no snapshot,
            // and compensation has no rects to move.
            request.occlusionSnapshotProvider?.captureSnapshot(request)
        } catch (e: Exception) {
            null
        }

        nativeSnapshot?.let { snapshot ->
            for (rootSnapshot in snapshot.roots) {
                rootSnapshot.rects.size
            }
        }

        // Taken before the copy so the positions can be compared with those read afterwards.
        // Skipped entirely when compensation is off.
        val beforeScrollPositions: Map<Int, Map<Int, ScrollPosition>> =
            if (config.enableScrollDeltaCompensation) {
                try {
                    captureScrollPositions(request.viewRoots)
                } catch (e: Exception) {
                    emptyMap()
                }
            } else {
                emptyMap()
            }

        // Ancestry needs both a snapshot and compensation. It is computed on the main thread, and
        // errors leave it empty, which falls back to the parent-chain walk.
        val ancestryByViewId: Map<Int, List<Int>> =
            if (!config.enableScrollDeltaCompensation || nativeSnapshot == null) {
                emptyMap()
            } else {
                try {
                    computeScrollableAncestryForSnapshot(nativeSnapshot)
                } catch (e: Exception) {
                    emptyMap()
                }
            }

        return FrameMeasurement(
            snapshot = nativeSnapshot,
            beforeScrollPositions = beforeScrollPositions,
            measurementTimeMs = measurementTime,
            ancestryByViewId = ancestryByViewId,
            precomputedWebViewRects = null,
        )
    }

    /**
     * Lightweight main-thread measurement: occlusion + ScrollPositions only.
     * No ancestry computation.
     */
    private fun collectFrameMeasurementLiteOnMain(
        request: FrameCaptureRequest,
        nativeSnapshot: OcclusionSnapshot?,
        precomputedWebViewRects: kotlinx.coroutines.Deferred<*>?,
    ): FrameMeasurement {
        // Runs inside performPixelCopyCapture's Choreographer frame callback, already on the main
        // thread. Scroll positions are therefore read directly, in the same frame the copy is
        // requested for. The snapshot arrives already built from captureNativeRectsSync.
        val measurementTime = SystemClock.uptimeMillis()

        val beforeScrollPositions: Map<Int, Map<Int, ScrollPosition>> =
            if (config.enableScrollDeltaCompensation) {
                try {
                    captureScrollPositions(request.viewRoots)
                } catch (e: Exception) {
                    emptyMap()
                }
            } else {
                emptyMap()
            }

        return FrameMeasurement(
            snapshot = nativeSnapshot,
            beforeScrollPositions = beforeScrollPositions,
            measurementTimeMs = measurementTime,
            ancestryByViewId = emptyMap(),  // Ancestry not needed in lite mode
            precomputedWebViewRects = precomputedWebViewRects,
        )
    }

    private fun collectOverlappingViewRects(
        rootView: View,
        surfaceView: SurfaceView,
    ): List<Rect> {
        // A root that isn't a ViewGroup has no other views to overlap. A SurfaceView with no
        // visible part gets no patches either.
        val viewGroup = rootView as? ViewGroup ?: return emptyList()
        val surfaceBounds = Rect()
        if (!surfaceView.getGlobalVisibleRect(surfaceBounds)) return emptyList()

        val overlappingRects = mutableListOf<Rect>()
        // Walks the whole tree from the root. The results are visible bounds in the same
        // coordinate space as surfaceBounds, and compositing later maps them to bitmap pixels.
        traverseForOverlappingViews(
            node = viewGroup,
            root = viewGroup,
            surfaceView = surfaceView,
            surfaceBounds = surfaceBounds,
            accumulator = overlappingRects,
        )
        return overlappingRects
    }

    /**
     * Depth-first over the tree. Each scrollable view is recorded with its nearest scrollable
     * ancestor, and its own id is handed down so the chain can later be walked back up. A
     * RecyclerView inside a NestedScrollView is stored with parentScrollableId set to the
     * NestedScrollView's id, whose own parent id is null. Non-scrollable views get no entry but
     * pass the current id on to their children.
     */
    private fun collectScrollPositionsRecursive(
        view: View,
        positions: MutableMap<Int, ScrollPosition>,
        parentScrollableId: Int? = null,
    ) {
        try {
            val viewId = System.identityHashCode(view)
            var currentScrollableId = parentScrollableId

            if (isScrollableView(view)) {
                val (scrollX, scrollY) = getScrollOffsets(view)
                positions[viewId] = ScrollPosition(
                    scrollX = scrollX,
                    scrollY = scrollY,
                    viewId = viewId,
                    parentScrollableId = parentScrollableId,
                )
                currentScrollableId = viewId
            }

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    try {
                        // A child that throws is skipped without stopping its siblings.
                        collectScrollPositionsRecursive(view.getChildAt(i), positions, currentScrollableId)
                    } catch (e: Exception) {
                        // Skip child on error
                    }
                }
            }
        } catch (e: Exception) {
            // Skip view on error
        }
    }

    // Surface render plans are collected on the main thread
    private suspend fun collectSurfaceViewRenderPlans(
        classifiedRoots: List<ClassifiedViewRoot>,
    ): List<SurfaceViewRenderPlan> =
        withContext(Dispatchers.Main.immediate) {
            // OverlaySurfaceFinder and the overlap walk both read view state, so planning runs on
            // the main thread.
            val surfaceViewFinder = OverlaySurfaceFinder()
            buildSurfaceViewRenderPlans(
                classifiedRoots = classifiedRoots,
                findSurfaceViews = { rootView -> surfaceViewFinder.findSurfaceViews(rootView) },
                collectPatchRects = { rootView, surfaceView ->
                    collectOverlappingViewRects(rootView, surfaceView)
                },
            )
        }

    private fun compositeCapturedSurface(
        captured: CapturedSurface,
        overlayPatchRects: List<Rect>,
        destinationBitmap: Bitmap,
        canvas: Canvas,
        baseWidth: Int,
        baseHeight: Int,
        baseLeft: Int = 0,
        baseTop: Int = 0,
    ) {
        // Patches are cut from the destination before the surface is drawn. They hold what the
        // window capture showed where other views lie over the SurfaceView.
        val overlayPatches =
            if (overlayPatchRects.isEmpty()) {
                emptyList()
            } else {
                val mappedRects =
                    overlayPatchRects.map { r ->
                        mapScreenRectToBitmapRect(
                            r,
                            destinationBitmap.width,
                            destinationBitmap.height,
                            baseWidth,
                            baseHeight,
                            baseLeft,
                            baseTop,
                        )
                    }
                snapshotOverlayPatches(destinationBitmap, mappedRects)
            }

        // Places the surface by its share of the base size, which also handles a destination
        // bitmap smaller than the screen. With a 1080×2400 base, a 540×1200 destination, and a
        // surface at (0, 600) sized 1080×608, the fractions are 0–1 across and 0.25–0.503 down, so
        // the surface lands at 0–540 × 300–604.
        val offsetX = captured.screenX - baseLeft
        val offsetY = captured.screenY - baseTop
        val offsetRight = offsetX + captured.width
        val offsetBottom = offsetY + captured.height
        // A base size of zero skips the ratio, and the surface is stretched over the whole bitmap
        // in that direction.
        val fracLeft = if (baseWidth > 0) offsetX.toFloat() / baseWidth else 0f
        val fracTop = if (baseHeight > 0) offsetY.toFloat() / baseHeight else 0f
        val fracRight = if (baseWidth > 0) offsetRight.toFloat() / baseWidth else 1f
        val fracBottom = if (baseHeight > 0) offsetBottom.toFloat() / baseHeight else 1f

        val destLeft = fracLeft * destinationBitmap.width
        val destTop = fracTop * destinationBitmap.height
        val destRight = fracRight * destinationBitmap.width
        val destBottom = fracBottom * destinationBitmap.height

        val srcRect = Rect(0, 0, captured.bitmap.width, captured.bitmap.height)
        val destRect = RectF(destLeft, destTop, destRight, destBottom)
        // Drawn with the filtering paint, so a buffer larger or smaller than its destination rect
        // is scaled smoothly.
        canvas.drawBitmap(captured.bitmap, srcRect, destRect, surfaceCompositePaint)

        if (overlayPatches.isNotEmpty()) {
            // Pasting back restores views such as buttons over a video. Each patch bitmap is freed
            // right after.
            restoreOverlayPatches(canvas, overlayPatches)
            overlayPatches.forEach { patch -> patch.bitmap.recycle() }
        }
    }

    private fun compositeCapturedSurfaces(
        capturedSurfaces: List<Pair<CapturedSurface, SurfaceViewRenderPlan>>,
        destinationBitmap: Bitmap,
        canvas: Canvas,
        baseWidth: Int,
        baseHeight: Int,
        baseLeft: Int = 0,
        baseTop: Int = 0,
    ) {
        // Takes ownership of every captured bitmap: each one is recycled in finally, even when
        // compositing it throws, and that exception still reaches the caller.
        capturedSurfaces.forEach { (captured, plan) ->
            try {
                compositeCapturedSurface(
                    captured = captured,
                    overlayPatchRects = plan.overlayPatchRects,
                    destinationBitmap = destinationBitmap,
                    canvas = canvas,
                    baseWidth = baseWidth,
                    baseHeight = baseHeight,
                    baseLeft = baseLeft,
                    baseTop = baseTop,
                )
            } finally {
                captured.bitmap.recycle()
            }
        }
    }

    /**
     * Computes the cumulative scroll delta by walking up the parent scrollable chain
     * that starts at the given view's recorded position.
     */
    private fun computeCumulativeScrollDelta(
        viewId: Int,
        beforeScrollPositions: Map<Int, ScrollPosition>,
        afterScrollPositions: Map<Int, ScrollPosition>,
    ): ScrollDelta {
        // The walk starts from the view's own recorded position, which exists only if the view
        // itself was scrollable; a view with no entry gets zero.
        val pos = beforeScrollPositions[viewId]
        var totalDx = 0f
        var totalDy = 0f

        // Walk up parent scrollable chain from the rect's viewId position
        var currentId: Int? = pos?.parentScrollableId
        // Begins at the parent, so the view's own scroll is not counted, only that of the
        // scrollables around it. If the parent's scrollY went from 100 to 160 and it has no
        // scrollable parent, the delta is (0, 60).
        while (currentId != null) {
            val bPos = beforeScrollPositions[currentId]
            val aPos = afterScrollPositions[currentId]
            if (bPos != null && aPos != null) {
                totalDx += (aPos.scrollX - bPos.scrollX).toFloat()
                totalDy += (aPos.scrollY - bPos.scrollY).toFloat()
            }
            // The next link comes from the before map, where the chain was recorded; an ancestor
            // missing there ends the walk.
            currentId = bPos?.parentScrollableId
        }

        return ScrollDelta(totalDx, totalDy)
    }

    /**
     * Computes the scroll delta by summing deltas across an explicit ancestry chain
     * of scrollable view IDs. Returns a zero delta if the chain is empty.
     */
    private fun computeDeltaFromAncestry(
        ancestorChain: List<Int>,
        beforeScrollPositions: Map<Int, ScrollPosition>,
        afterScrollPositions: Map<Int, ScrollPosition>,
        viewId: Int,
    ): ScrollDelta {
        // Ancestors missing from either map add nothing. Since the deltas are summed, the order of
        // the chain doesn't matter: two ancestors that moved by dy 40 and 10 give (0, 50).
        if (ancestorChain.isEmpty()) return ScrollDelta(0f, 0f)

        // Sum deltas across all ancestors in the chain
        var totalDx = 0f
        var totalDy = 0f
        for (scrollViewId in ancestorChain) {
            val before = beforeScrollPositions[scrollViewId]
            val after = afterScrollPositions[scrollViewId]
            if (before != null && after != null) {
                totalDx += (after.scrollX - before.scrollX).toFloat()
                totalDy += (after.scrollY - before.scrollY).toFloat()
            }
        }
        return ScrollDelta(totalDx, totalDy)
    }

    /**
     * Computes the maximum scroll velocity (px/ms) by comparing two sets of scroll
     * positions captured at known timestamps.
     *
     * @param before Scroll positions captured earlier (ViewRootHash -> ViewId -> ScrollPosition)
     * @param after Scroll positions captured later
     * @param dtMs Time elapsed between the two captures in milliseconds
     * @return Maximum scroll velocity in px/ms, or Float.MAX_VALUE if dtMs <= 0
     */
    private fun computeMaxScrollVelocityPxPerMs(
        before: Map<Int, Map<Int, ScrollPosition>>,
        after: Map<Int, Map<Int, ScrollPosition>>,
        dtMs: Long,
    ): Float {
        // A non-positive interval returns the largest float, which is above any threshold. Views
        // present in only one map are ignored. A view that moved (30, 40) in 10 ms gives 50 / 10 =
        // 5 px/ms.
        if (dtMs <= 0L) return Float.MAX_VALUE
        var maxVelocity = 0f
        for ((rootHash, beforePositions) in before) {
            val afterPositions = after[rootHash] ?: continue
            for ((viewId, beforePos) in beforePositions) {
                val afterPos = afterPositions[viewId] ?: continue
                val deltaX = (afterPos.scrollX - beforePos.scrollX).toFloat()
                val deltaY = (afterPos.scrollY - beforePos.scrollY).toFloat()
                val magnitude = sqrt(deltaX * deltaX + deltaY * deltaY)
                val velocity = magnitude / dtMs.toFloat()
                if (velocity > maxVelocity) {
                    maxVelocity = velocity
                }
            }
        }
        return maxVelocity
    }

    /**
     * For example, a 540 px bitmap over a 1080 px window gives 0.5. An unknown base size of 0
     * leaves the scale at 1.
     */
    private fun computeScale(destinationSize: Int, baseSize: Int): Float {
        return if (baseSize > 0) {
            destinationSize.toFloat() / baseSize.toFloat()
        } else {
            1f
        }
    }

    /**
     * Computes the per-root mean scroll delta from before/after ScrollPosition maps.
     */
    private fun computeScrollDeltaByRoot(
        beforeScrollPositions: Map<Int, Map<Int, ScrollPosition>>,
        afterScrollPositions: Map<Int, Map<Int, ScrollPosition>>,
    ): Map<Int, ScrollDelta> {
        // Averages over the views present in both maps of a root, so one list that moved among
        // still views is averaged down: dy values of 100 and 0 give 50. Roots with no shared views
        // get no entry.
        val result = mutableMapOf<Int, ScrollDelta>()
        for ((rootHash, beforePositions) in beforeScrollPositions) {
            val afterPositions = afterScrollPositions[rootHash] ?: continue
            var sumDx = 0f
            var sumDy = 0f
            var count = 0
            for ((viewId, beforePos) in beforePositions) {
                val afterPos = afterPositions[viewId] ?: continue
                sumDx += (afterPos.scrollX - beforePos.scrollX).toFloat()
                sumDy += (afterPos.scrollY - beforePos.scrollY).toFloat()
                count++
            }
            if (count > 0) {
                result[rootHash] = ScrollDelta(sumDx / count, sumDy / count)
            }
        }
        return result
    }

    /**
     * Computes the ancestryByViewId map for each rect in the occlusion snapshot.
     * This walks each rect's view back up the view tree to collect all ancestor
     * scrollable container IDs, used by [computeDeltaFromAncestry].
     */
    private suspend fun computeScrollableAncestryForSnapshot(
        snapshot: OcclusionSnapshot,
    ): Map<Int, List<Int>> =
        withContext(Dispatchers.Main.immediate) {
            // Each rect's view is found by identity hash with a full tree search, so the cost
            // grows with rects times views. Rects whose view is no longer in the tree are skipped.
            val ancestryByViewId = mutableMapOf<Int, List<Int>>()
            for (rootSnapshot in snapshot.roots) {
                val rootView = rootSnapshot.rootData.view
                for (rect in rootSnapshot.rects) {
                    val view = findViewByIdentity(rootView, rect.viewId) ?: continue
                    val ancestors = mutableListOf<Int>()
                    var parent = view.parent
                    // Climbs through parents that are Views and stops at the view root. Ancestors
                    // are listed nearest first, and the view itself is excluded. A rect with no
                    // scrollable ancestor gets no entry and falls back to the parent-chain walk.
                    while (parent is View) {
                        if (isScrollableView(parent)) {
                            ancestors.add(System.identityHashCode(parent))
                        }
                        parent = parent.parent
                    }
                    if (ancestors.isNotEmpty()) {
                        ancestryByViewId[rect.viewId] = ancestors
                    }
                }
            }
            ancestryByViewId
        }

    /**
     * Counts the view and all its descendants. A child that throws adds nothing, not even itself.
     */
    private fun countViews(view: View): Int {
        var count = 1
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                try {
                    count += countViews(view.getChildAt(i))
                } catch (e: Exception) {
                    // Skip if can't access child
                }
            }
        }
        return count
    }

    /**
     * The bitmap is the caller's own, now holding the window, its surfaces and any overlays. The
     * timestamp is wall-clock time at this point, after all drawing. The duration, by contrast,
     * was stopped when PixelCopy resolved, so it excludes surface and overlay work.
     */
    private fun createCapturedFrame(
        request: FrameCaptureRequest,
        result: Bitmap,
        duration: Long,
        occlusionSnapshot: OcclusionSnapshot?,
    ): CapturedFrame =
        CapturedFrame(
            bitmap = result,
            timestamp = System.currentTimeMillis(),
            metadata =
                FrameMetadata(
                    captureMethod = "PixelCopy",
                    captureDurationMs = duration,
                    screenDensity = request.activity.resources.displayMetrics.density,
                    screenOrientation = request.activity.resources.configuration.orientation,
                ),
            occlusionSnapshot = occlusionSnapshot,
        )

    private fun drawOverlayRootView(
        canvas: Canvas,
        viewRootData: ViewRootData,
        baseWindowBounds: BaseWindowBounds,
        scaleX: Float,
        scaleY: Float,
    ) {
        // The overlay window's offset from the base window, in screen pixels.
        val offsetX = (viewRootData.winFrame.left - baseWindowBounds.left).toFloat()
        val offsetY = (viewRootData.winFrame.top - baseWindowBounds.top).toFloat()
        canvas.save()

        try {
            // Scaling before translating means the offset is scaled too: a dialog 600 px below the
            // base top, drawn on a half-size bitmap, lands 300 px down.
            if (scaleX != 1f || scaleY != 1f) {
                canvas.scale(scaleX, scaleY)
            }
            canvas.translate(offsetX, offsetY)

            // The dim is drawn before the view, over the whole canvas clip, darkening the base
            // capture under the dialog the way the screen shows it.
            if (shouldHandleDimBehind(viewRootData)) {
                handleDimBehind(canvas, viewRootData)
            }

            viewRootData.view.draw(canvas)
        } finally {
            // restore undoes the scale and translation, so the next overlay starts from an
            // untouched canvas.
            canvas.restore()
        }
    }

    // Overlay window drawing; view access happens on the main thread
    private suspend fun drawOverlayWindows(
        request: FrameCaptureRequest,
        destinationBitmap: Bitmap,
        skipOverlaySurfaceCompositionForRoots: Set<View> = emptySet(),
    ) {
        try {
            // The roots are classified again here, on the main thread, from the windows as they
            // are at drawing time.
            val (baseDecorView, classifiedRoots) = withContext(Dispatchers.Main.immediate) {
                val decorView = getBaseDecorView(request)
                decorView to classifyCaptureRoots(request, decorView)
            }

            // When WindowUtils reports the activity unavailable, no overlays are drawn and the
            // base capture is kept as it is.
            if (WindowUtils.isActivityUnavailable(request.activity)) {
                return
            }
            val overlayRoots = classifiedRoots.filter { it.kind == ViewRootKind.OVERLAY }
            if (overlayRoots.isEmpty()) {
                return
            }

            val overlayDrawStartTime = System.currentTimeMillis()

            // Checks whether the current overlay drawing has exceeded the maximum allowed time.
            fun isOverlayTimeBudgetExceeded(): Boolean =
                hasExceededOverlayTimeBudget(overlayDrawStartTime, overlayRoots.size)

            // Overlay positions are measured from the base decor view's screen location, and the
            // scales map its size to the bitmap.
            val baseWindowBounds = resolveOverlayBaseWindowBounds(
                baseDecorView = baseDecorView,
                destinationBitmap = destinationBitmap,
            )

            val overlayScaleX = computeScale(destinationBitmap.width, baseWindowBounds.width)
            val overlayScaleY = computeScale(destinationBitmap.height, baseWindowBounds.height)

            // Draw overlays on destination bitmap
            val canvas = Canvas(destinationBitmap)
            val surfaceViewFinder = OverlaySurfaceFinder()
            val findOverlaySurfaceViews: (View) -> List<SurfaceView> =
                { rootView -> surfaceViewFinder.findSurfaceViews(rootView) }
            val collectOverlayPatchRects: (View, SurfaceView) -> List<Rect> =
                { rootView, surfaceView -> collectOverlappingViewRects(rootView, surfaceView) }
            var overlaysDrawn = 0

            // All drawing stays on the main thread, where View.draw has to run. Surface capture
            // inside this block suspends without blocking that thread while PixelCopy answers on
            // the handler thread.
            withContext(Dispatchers.Main.immediate) {
                for (classifiedRoot in overlayRoots) {
                    // Checked before each root, so overlays already drawn stay in the frame when
                    // the budget runs out.
                    if (isOverlayTimeBudgetExceeded()) break

                    val viewRootData = classifiedRoot.viewRootData
                    if (!canDrawOverlayRoot(viewRootData)) continue

                    drawOverlayRootView(
                        canvas = canvas,
                        viewRootData = viewRootData,
                        baseWindowBounds = baseWindowBounds,
                        scaleX = overlayScaleX,
                        scaleY = overlayScaleY,
                    )
                    overlaysDrawn++

                    // SurfaceViews of these roots were already composited by drawSurfaceViews
                    if (viewRootData.view in skipOverlaySurfaceCompositionForRoots) continue

                    val surfacePlans = buildSurfaceViewRenderPlans(
                        classifiedRoots = listOf(classifiedRoot),
                        findSurfaceViews = findOverlaySurfaceViews,
                        collectPatchRects = collectOverlayPatchRects,
                    )
                    if (surfacePlans.isEmpty()) continue

                    val capturedSurfaces = captureAllSurfaceViews(surfacePlans)
                    // Over budget after capture: the fresh bitmaps are freed without compositing,
                    // and no further overlay is tried.
                    if (isOverlayTimeBudgetExceeded()) {
                        recycleCapturedSurfaceBitmaps(capturedSurfaces)
                        break
                    }
                    compositeCapturedSurfaces(
                        capturedSurfaces = capturedSurfaces,
                        destinationBitmap = destinationBitmap,
                        canvas = canvas,
                        baseWidth = baseWindowBounds.width,
                        baseHeight = baseWindowBounds.height,
                        baseLeft = baseWindowBounds.left,
                        baseTop = baseWindowBounds.top,
                    )
                }
            }

            val overlayDuration = System.currentTimeMillis() - overlayDrawStartTime
            // Recorded only when drawing finished without throwing. A thrown exception ends
            // overlay drawing and keeps whatever is already in the bitmap.
            telemetry.recordOverlayWindowsDrawn(overlaysDrawn, overlayDuration)
        } catch (e: Exception) {
            // Overlay drawing is best-effort
        }
    }

    // SurfaceView capture and compositing for the base window
    private suspend fun drawSurfaceViews(
        request: FrameCaptureRequest,
        destinationBitmap: Bitmap,
    ): Set<View> {
        // Returns the roots whose SurfaceViews made it into the bitmap, for drawOverlayWindows to
        // skip. No plans, no captured surface, or any error all give an empty set.
        try {
            val surfaceDrawStartTime = System.currentTimeMillis()
            val surfacePlans = selectBaseSurfaceRenderPlans(request).plans

            if (surfacePlans.isEmpty()) return emptySet()

            // Concurrent SurfaceView capture
            val capturedSurfaces = captureAllSurfaceViews(surfacePlans)
            if (capturedSurfaces.isEmpty()) return emptySet()

            // Surfaces are placed against the display or decor size with origin (0, 0), so their
            // screen coordinates are used as they are.
            val baseCompositeSize = resolveBaseSurfaceCompositeSize(request, destinationBitmap)
            compositeCapturedSurfaces(
                capturedSurfaces = capturedSurfaces,
                destinationBitmap = destinationBitmap,
                canvas = Canvas(destinationBitmap),
                baseWidth = baseCompositeSize.width,
                baseHeight = baseCompositeSize.height,
            )

            val surfaceDrawDuration = System.currentTimeMillis() - surfaceDrawStartTime
            telemetry.recordSurfaceViewsDrawn(capturedSurfaces.size, surfaceDrawDuration)

            // Return the set of rootViews whose SurfaceViews were captured and composited.
            return capturedSurfaces.mapTo(mutableSetOf()) { (_, plan) -> plan.rootView }
        } catch (e: Exception) {
            // Fall through to the empty result
        }
        return emptySet<View>()
    }

    /**
     * Depth-first; the first view whose identity hash matches wins. An exception at a node stops
     * the search among that node's remaining children and reports not found for it.
     */
    private fun findViewByIdentity(root: View, targetIdentityHash: Int): View? {
        try {
            if (System.identityHashCode(root) == targetIdentityHash) return root
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    val found = findViewByIdentity(root.getChildAt(i), targetIdentityHash)
                    if (found != null) return found
                }
            }
        } catch (_: Exception) { }
        return null
    }

    private fun findWebViewsInHierarchy(request: FrameCaptureRequest): List<WebView> {
        val webViews = mutableListOf<WebView>()
        for (viewRoot in request.viewRoots) {
            findWebViewsRecursive(viewRoot.view, webViews)
        }
        return webViews
    }

    /**
     * Stops at each WebView without looking inside it; every other ViewGroup is searched to the
     * leaves.
     */
    private fun findWebViewsRecursive(view: View, result: MutableList<WebView>) {
        if (view is WebView) {
            result.add(view)
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findWebViewsRecursive(view.getChildAt(i), result)
            }
        }
    }

    /**
     * peekDecorView returns null when the window has no decor yet; reading decorView then creates
     * it.
     */
    private fun getBaseDecorView(request: FrameCaptureRequest): View =
        request.activity.window.peekDecorView() ?: request.activity.window.decorView

    private fun getHandler(): android.os.Handler = handlerLazy.value

    /**
     * Dedicated HandlerThread for background PixelCopy callbacks.
     */
    private fun getHandlerThread(): HandlerThread = handlerThreadLazy.value

    /**
     * RecyclerView scrolls its children rather than itself, so its scrollX and scrollY stay 0; its
     * computed offsets are read by reflection instead. The check is a case-insensitive substring
     * of the class name, and a method that can't be called reads as 0.
     */
    private fun getScrollOffsets(view: View): Pair<Int, Int> {
        return if (view.javaClass.name.contains("RecyclerView", ignoreCase = true)) {
            var offsetX = 0
            var offsetY = 0
            try {
                offsetX = view.javaClass
                    .getMethod("computeHorizontalScrollOffset")
                    .invoke(view) as? Int ?: 0
            } catch (_: Throwable) { /* ignore */ }
            try {
                offsetY = view.javaClass
                    .getMethod("computeVerticalScrollOffset")
                    .invoke(view) as? Int ?: 0
            } catch (_: Throwable) { /* ignore */ }
            Pair(offsetX, offsetY)
        } else {
            Pair(view.scrollX, view.scrollY)
        }
    }

    private fun handleDimBehind(canvas: Canvas, viewRootData: ViewRootData) {
        try {
            // The window's dimAmount, between 0 and 1, becomes an alpha: 0.6 gives 153 of black
            // over everything drawn so far.
            val alpha = (255 * viewRootData.layoutParams.dimAmount).toInt()
            canvas.drawARGB(alpha, 0, 0, 0)
        } catch (e: Exception) {
            // Skip dimming on error
        }
    }

    /**
     * Records the failure with PixelCopy's result code and the number of attempts made, then
     * returns the exception without any frame.
     */
    private fun handleFailedPixelCopyCapture(
        result: PixelCopyResult.Failure,
    ): Result<CapturedFrame> {
        telemetry.recordCaptureFailure(CaptureMethod.PIXEL_COPY, result.exception)
        telemetry.recordPixelCopyResult(result.errorCode, result.attemptCount)
        return Result.failure(result.exception)
    }

    private suspend fun handleSuccessfulPixelCopyCapture(
        request: FrameCaptureRequest,
        capturePayload: PixelCopyCapturePayload,
        successfulCapture: PixelCopyResult.Success,
        duration: Long,
    ): Result<CapturedFrame> {
        // Surfaces are drawn first, then overlays, so a dialog's views end up above the video
        // underneath. The returned set keeps overlay drawing from compositing those roots'
        // surfaces a second time.
        val capturedSurfaceViewRoots = drawSurfaceViews(request, successfulCapture.bitmap)
        drawOverlayWindows(request, successfulCapture.bitmap, capturedSurfaceViewRoots)

        // The snapshot is the compensated one from the copy's payload, not the raw measurement.
        val result =
            createCapturedFrame(
                request = request,
                result = successfulCapture.bitmap,
                duration = duration,
                occlusionSnapshot = capturePayload.snapshot,
            )

        telemetry.recordCaptureSuccess(CaptureMethod.PIXEL_COPY, result.metadata)
        telemetry.recordPixelCopyResult(0)
        return Result.success(result)
    }

    /**
     * True once more than 50 ms of wall-clock time have passed since overlay drawing started, for
     * example at 60 ms. Every true answer also records a skip event with the overlay count.
     */
    private fun hasExceededOverlayTimeBudget(
        overlayDrawStartTime: Long,
        overlayRootCount: Int,
    ): Boolean {
        val elapsed = System.currentTimeMillis() - overlayDrawStartTime
        if (elapsed > MAX_OVERLAY_DRAW_TIME_MS) {
            telemetry.recordOverlaySkipped("time_budget_exceeded", overlayRootCount)
            return true
        }
        return false
    }

    /**
     * Checks if the cached WebView data is still valid by comparing WebView IDs
     * with the currently discovered WebViews in the view hierarchy.
     */
    private fun isCacheValidForCurrentHierarchy(request: FrameCaptureRequest): Boolean {
        // An unset or empty cache is invalid, and so is a hierarchy with no WebViews. Otherwise
        // the two sets must be equal, so a cached {a, b} against a current {a} fails.
        val cachedIds = lastWebViewIds
        if (cachedIds == null || cachedIds.isEmpty()) return false
        val currentWebViews = findWebViewsInHierarchy(request)
        if (currentWebViews.isEmpty()) return false
        val currentIds = currentWebViews.map { System.identityHashCode(it) }.toSet()
        return cachedIds == currentIds
    }

    /**
     * Counts plain application windows, attached dialogs, and every window type numbered from the
     * first sub-window type upward.
     */
    private fun isDialogOrPopupWindowType(windowType: Int): Boolean =
        windowType == WindowManager.LayoutParams.TYPE_APPLICATION ||
            windowType == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG ||
            windowType >= WindowManager.LayoutParams.FIRST_SUB_WINDOW

    /**
     * An exact class match; a subclass under another name is not treated as Flutter.
     */
    private fun isFlutterSurfaceView(surfaceView: SurfaceView): Boolean =
        surfaceView.javaClass.name == "io.flutter.embedding.android.FlutterSurfaceView"

    /**
     * A case-insensitive substring match, so any class whose name contains one of these words
     * counts, such as a custom wrapper named after ScrollView. WebView is included too.
     */
    private fun isLikelyScrollableClassName(className: String): Boolean {
        return className.contains("RecyclerView", ignoreCase = true) ||
            className.contains("ScrollView", ignoreCase = true) ||
            className.contains("NestedScrollView", ignoreCase = true) ||
            className.contains("HorizontalScrollView", ignoreCase = true) ||
            className.contains("AbsListView", ignoreCase = true) ||
            className.contains("ViewPager2", ignoreCase = true) ||
            className.contains("ViewPager", ignoreCase = true) ||
            className.contains("WebView", ignoreCase = true)
    }

    /**
     * A view is scrollable if it can scroll in any direction, or it's a known
     * scrollable container type that could scroll once content loads.
     */
    private fun isScrollableView(view: View): Boolean {
        // Counts views that can scroll now in either direction, then known container names that
        // may scroll once content loads, then any view marked as a scroll container.
        try {
            if (view.canScrollVertically(1) || view.canScrollVertically(-1)) return true
            if (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)) return true
        } catch (_: Exception) { /* ignore */ }

        if (isLikelyScrollableClassName(view.javaClass.name)) return true

        if (view.isScrollContainer) return true

        return false
    }

    /**
     * FLAG_SECURE windows ask not to be captured. Layout params that can't be read count as not
     * secure.
     */
    private fun isSecureWindow(viewRootData: ViewRootData): Boolean =
        try {
            (viewRootData.layoutParams.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        } catch (e: Exception) {
            false
        }

    private fun mapRectToBitmapEdges(
        screenLeft: Int,
        screenTop: Int,
        screenRight: Int,
        screenBottom: Int,
        destinationWidth: Int,
        destinationHeight: Int,
        baseWidth: Int,
        baseHeight: Int,
        baseLeft: Int,
        baseTop: Int,
    ): IntArray {
        // The edges are first made relative to the base window's origin, then scaled.
        var rx = screenLeft - baseLeft
        var ry = screenTop - baseTop
        var rr = screenRight - baseLeft
        var rb = screenBottom - baseTop

        // Without a positive base size, the edges are only translated.
        if (baseWidth > 0 && baseHeight > 0) {
            val sx = destinationWidth.toFloat() / baseWidth.toFloat()
            val sy = destinationHeight.toFloat() / baseHeight.toFloat()
            // Start edges use floor and end edges use ceil, so the mapped rect covers every pixel
            // the original touches. At scale 0.5, a left of 101 maps to 50 and a right of 301 maps
            // to 151.
            rx = floor(rx * sx).toInt()
            ry = floor(ry * sy).toInt()
            rr = ceil(rr * sx).toInt()
            rb = ceil(rb * sy).toInt()
        }

        return intArrayOf(rx, ry, rr, rb)
    }

    private fun mapRectToBitmapRect(
        screenLeft: Int,
        screenTop: Int,
        screenRight: Int,
        screenBottom: Int,
        destinationWidth: Int,
        destinationHeight: Int,
        baseWidth: Int,
        baseHeight: Int,
        baseLeft: Int,
        baseTop: Int,
    ): Rect {
        val edges = mapRectToBitmapEdges(
            screenLeft = screenLeft,
            screenTop = screenTop,
            screenRight = screenRight,
            screenBottom = screenBottom,
            destinationWidth = destinationWidth,
            destinationHeight = destinationHeight,
            baseWidth = baseWidth,
            baseHeight = baseHeight,
            baseLeft = baseLeft,
            baseTop = baseTop,
        )
        return Rect(edges[0], edges[1], edges[2], edges[3])
    }

    private fun mapScreenRectToBitmapRect(
        screenRect: Rect,
        destinationWidth: Int,
        destinationHeight: Int,
        baseWidth: Int,
        baseHeight: Int,
        baseLeft: Int,
        baseTop: Int,
    ): Rect = mapRectToBitmapRect(
        screenLeft = screenRect.left,
        screenTop = screenRect.top,
        screenRight = screenRect.right,
        screenBottom = screenRect.bottom,
        destinationWidth = destinationWidth,
        destinationHeight = destinationHeight,
        baseWidth = baseWidth,
        baseHeight = baseHeight,
        baseLeft = baseLeft,
        baseTop = baseTop,
    )

    // Convert the PixelCopy callback flow to suspendCancellableCoroutine
    private suspend fun performPixelCopyCapture(
        window: Window,
        destinationBitmap: Bitmap,
        request: FrameCaptureRequest,
    ): PixelCopyCapturePayload = suspendCancellableCoroutine { cont ->
        var attemptCount = 0
        // Total tries, counted by attemptCapture. A retry waits attemptCount × 50 ms, so 50 ms
        // after the first try and 100 ms after the second, and a failure on the third try is
        // final.
        val maxAttempts = 3
        val mainHandler = Handler(Looper.getMainLooper())
        // Start of the decor-view wait for all attempts; later attempts don't get a fresh 300 ms.
        val scheduleStartMs = SystemClock.uptimeMillis()

        // State variables for frame sync
        var pendingPreDraw: PendingPreDraw? = null
        var pendingPreDrawRetry: Choreographer.FrameCallback? = null
        var pendingSameFrame: Choreographer.FrameCallback? = null

        // lateinit locals let registerPreDraw, schedulePreDrawRetry and attemptCapture refer to
        // each other in a cycle.
        lateinit var registerPreDraw: (View?) -> Unit
        lateinit var attemptCapture: () -> Unit

        // Cleans up pending frame synchronization callbacks.
        fun cleanUpFrameSync() {
            // Removes pending frame callbacks, so only one capture per attempt can be in flight.
            // Called before posting a new callback and on cancellation.
            pendingPreDraw?.remove()
            pendingPreDraw = null
            pendingPreDrawRetry?.let { Choreographer.getInstance().removeFrameCallback(it) }
            pendingPreDrawRetry = null
            pendingSameFrame?.let { Choreographer.getInstance().removeFrameCallback(it) }
            pendingSameFrame = null
        }

        // Requests a PixelCopy for the same frame on the dedicated background HandlerThread.
        fun requestPixelCopySameFrame(measurement: FrameMeasurement) {
            // The coroutine may have been cancelled or already resumed in the meantime; every
            // callback checks isActive first so it is never resumed twice.
            if (!cont.isActive) return
            try {
                // Copies the whole window into the caller's bitmap; the callback arrives on the
                // private handler thread.
                PixelCopy.request(
                    window,
                    destinationBitmap,
                    { copyResult ->
                        if (!cont.isActive) return@request
                        if (copyResult == PixelCopy.SUCCESS) {
                            // Compensation runs right after the copy, so the after positions are
                            // read as close as possible to the frame that was copied.
                            val compensationResult = if (config.enableScrollDeltaCompensation) {
                                applyScrollCompensation(measurement, request, SystemClock.uptimeMillis())
                            } else {
                                CompensationResult(
                                    snapshot = measurement.snapshot,
                                    maxDeltaPx = 0f,
                                    droppedFrame = false,
                                )
                            }
                            // A dropped frame is recaptured while attempts remain.
                            if (compensationResult.droppedFrame && attemptCount < maxAttempts) {
                                // A dropped frame is only retried while attempts remain. After the
                                // last attempt it falls through and resolves as a success,
                                // carrying the snapshot unshifted.
                                getHandler().postDelayed({ attemptCapture() }, attemptCount * 50L)
                                return@request
                            }
                            cont.resume(
                                PixelCopyCapturePayload(
                                    PixelCopyResult.Success(destinationBitmap),
                                    compensationResult.snapshot,
                                )
                            )
                        } else if (attemptCount < maxAttempts) {
                            // A failed copy is retried into the same bitmap, and the whole
                            // pre-draw sequence runs again on the main thread.
                            getHandler().postDelayed({ attemptCapture() }, attemptCount * 50L)
                        } else {
                            val failureException = when (copyResult) {
                                // ERROR_DESTINATION_INVALID and the other listed code get a nested
                                // exception naming a lost destination; every other code gets a
                                // generic message that includes it. Failures carry no snapshot.
                                PixelCopy.ERROR_DESTINATION_INVALID,
                                -6,
                                -> {
                                    PixelCopyException(
                                        "PixelCopy destination surface is invalid (possibly cleared due to reordering), using fallback",
                                        PixelCopyException("Destination surface lost during copy"),
                                    )
                                }

                                else -> {
                                    PixelCopyException("PixelCopy failed with result: $copyResult")
                                }
                            }
                            cont.resume(
                                PixelCopyCapturePayload(
                                    PixelCopyResult.Failure(failureException, copyResult, attemptCount),
                                    null,
                                )
                            )
                        }
                    },
                    getHandler(),
                )
            } catch (e: Exception) {
                // A request that throws follows the same retry rule. The final failure is recorded
                // with code -1.
                if (!cont.isActive) return
                if (attemptCount < maxAttempts) {
                    getHandler().postDelayed({ attemptCapture() }, attemptCount * 50L)
                    return
                }
                val pixelCopyException = PixelCopyException("PixelCopy request failed: ${e.message}", e)
                cont.resume(
                    PixelCopyCapturePayload(
                        PixelCopyResult.Failure(pixelCopyException, -1, attemptCount),
                        null,
                    )
                )
            }
        }

        // Resolves the decor view from the window with error handling.
        fun resolveDecorView(): View? =
            try {
                // Errors reading the window give null, which registerPreDraw treats as not ready.
                window.peekDecorView() ?: window.decorView
            } catch (e: Exception) {
                null
            }

        // Schedules a retry of the pre-draw registration on the next frame.
        fun schedulePreDrawRetry(reason: String) {
            if (!cont.isActive) return
            // Only one retry callback is pending at a time; a new request replaces the old one.
            pendingPreDrawRetry?.let { Choreographer.getInstance().removeFrameCallback(it) }

            val retryCallback =
                Choreographer.FrameCallback {
                    pendingPreDrawRetry = null
                    if (!cont.isActive) return@FrameCallback
                    registerPreDraw(resolveDecorView())
                }
            pendingPreDrawRetry = retryCallback
            Choreographer.getInstance().postFrameCallback(retryCallback)
        }

        registerPreDraw = register@{ decorView ->
            if (!cont.isActive) return@register
            // Waits frame by frame while the decor view is missing or detached, until 300 ms after
            // the first attempt; after that it proceeds regardless.
            val decorReady = decorView != null && decorView.isAttachedToWindow
            if (!decorReady && SystemClock.uptimeMillis() - scheduleStartMs < SNAPSHOT_AWAIT_TIMEOUT_MS) {
                schedulePreDrawRetry("decor_view_not_ready")
                return@register
            }
            cleanUpFrameSync()
            // The copy is requested from a Choreographer frame callback, so measurement and copy
            // target the same frame. The occlusion rects are taken synchronously there.
            val sameFrameCallback = Choreographer.FrameCallback {
                pendingSameFrame = null
                if (!cont.isActive) return@FrameCallback
                requestPixelCopySameFrame(collectFrameMeasurementLiteOnMain(request, request.occlusionSnapshotProvider?.captureNativeRectsSync(request), null))
            }
            pendingSameFrame = sameFrameCallback
            Choreographer.getInstance().postFrameCallback(sameFrameCallback)
        }

        attemptCapture = {
            if (cont.isActive) {
                // The count rises before the work is posted, so the callback's checks compare
                // against the attempts already made.
                attemptCount++
                mainHandler.post { registerPreDraw(resolveDecorView()) }
            }
        }

        cont.invokeOnCancellation {
            // Choreographer callbacks belong to the main thread's instance, so the removal is
            // posted there rather than done on whichever thread cancels.
            mainHandler.post { cleanUpFrameSync() }
        }

        // Start the capture
        attemptCapture()
    }

    /**
     * Frees captured bitmaps that will not be composited; bitmaps already freed are skipped.
     */
    private fun recycleCapturedSurfaceBitmaps(capturedSurfaces: List<Pair<CapturedSurface, SurfaceViewRenderPlan>>) {
        capturedSurfaces.forEach { (surface, _) ->
            if (!surface.bitmap.isRecycled) {
                surface.bitmap.recycle()
            }
        }
    }

    private suspend fun resolveBaseSurfaceCompositeSize(
        request: FrameCaptureRequest,
        destinationBitmap: Bitmap,
    ): BaseWindowBounds {
        // The display size comes first, then the bitmap's size if the display reports none. The
        // decor view's size, read on the main thread, wins once the decor view is laid out. The
        // origin stays at (0, 0).
        val displayMetrics = request.activity.resources.displayMetrics
        var baseWidth = displayMetrics.widthPixels.takeIf { it > 0 } ?: destinationBitmap.width
        var baseHeight = displayMetrics.heightPixels.takeIf { it > 0 } ?: destinationBitmap.height

        withContext(Dispatchers.Main.immediate) {
            val decorView = request.activity.window.peekDecorView()
            if (decorView != null && decorView.width > 0 && decorView.height > 0) {
                baseWidth = decorView.width
                baseHeight = decorView.height
            }
        }

        return BaseWindowBounds(0, 0, baseWidth, baseHeight)
    }

    /**
     * Resolves the overlay base window bounds (decor view position and size).
     * This is needed when drawing overlay windows (dialogs, popups) onto the destination bitmap.
     */
    private suspend fun resolveOverlayBaseWindowBounds(
        baseDecorView: View,
        destinationBitmap: Bitmap,
    ): BaseWindowBounds {
        // Defaults to the bitmap size at origin (0, 0). The decor view's screen position always
        // replaces the origin, and its size replaces the bitmap size once it is laid out.
        var baseLeft = 0
        var baseTop = 0
        var baseWidth = destinationBitmap.width
        var baseHeight = destinationBitmap.height

        withContext(Dispatchers.Main.immediate) {
            val decorLocation = IntArray(2)
            baseDecorView.getLocationOnScreen(decorLocation)
            baseLeft = decorLocation[0]
            baseTop = decorLocation[1]
            if (baseDecorView.width > 0 && baseDecorView.height > 0) {
                baseWidth = baseDecorView.width
                baseHeight = baseDecorView.height
            }
        }

        return BaseWindowBounds(baseLeft, baseTop, baseWidth, baseHeight)
    }

    private fun restoreOverlayPatches(
        canvas: Canvas,
        overlayPatches: List<OverlayPatch>,
    ) {
        // The patches were cut from this same bitmap at these positions, so drawing them unscaled
        // at their top-left corner puts the same pixels back.
        overlayPatches.forEach { patch ->
            canvas.drawBitmap(
                patch.bitmap,
                patch.rect.left.toFloat(),
                patch.rect.top.toFloat(),
                null,
            )
        }
    }

    private fun selectBaseSurfacePlanningRoots(
        classifiedRoots: List<ClassifiedViewRoot>,
        baseToken: IBinder?,
    ): List<ClassifiedViewRoot> {
        // BASE roots are used whenever there are any. Otherwise the non-ignored roots that are not
        // dialog or popup types and share the base window token are taken, or all such roots when
        // there is no base token.
        val baseRoots = classifiedRoots.filter { it.kind == ViewRootKind.BASE }
        if (baseRoots.isNotEmpty()) return baseRoots

        return classifiedRoots.filter { classifiedRoot ->
            if (classifiedRoot.kind == ViewRootKind.IGNORED) return@filter false
            val viewRootData = classifiedRoot.viewRootData
            if (isDialogOrPopupWindowType(viewRootData.layoutParams.type)) return@filter false
            val viewToken = viewRootData.view.windowToken ?: viewRootData.layoutParams.token
            baseToken == null || (viewToken != null && viewToken === baseToken)
        }
    }

    private suspend fun selectBaseSurfaceRenderPlans(
        request: FrameCaptureRequest,
    ): BaseSurfaceRenderPlanSelection {
        // The classification and the base token are read in one main-thread block.
        val (classifiedRoots, baseToken) = withContext(Dispatchers.Main.immediate) {
            val baseDecorView = getBaseDecorView(request)
            classifyCaptureRoots(request, baseDecorView) to baseDecorView.windowToken
        }

        val primaryBaseRoots = classifiedRoots.filter { it.kind == ViewRootKind.BASE }
        val useFallbackRoots = primaryBaseRoots.isEmpty()
        // Falls back to token-based roots only when no root shares the decor view's root.
        // drawSurfaceViews reads only the plans, not the flag.
        val planningRoots = if (useFallbackRoots) {
            selectBaseSurfacePlanningRoots(classifiedRoots, baseToken)
        } else {
            primaryBaseRoots
        }

        if (planningRoots.isEmpty()) {
            return BaseSurfaceRenderPlanSelection(
                plans = emptyList(),
                usedFallbackBaseRoots = useFallbackRoots,
            )
        }

        return BaseSurfaceRenderPlanSelection(
            plans = collectSurfaceViewRenderPlans(planningRoots),
            usedFallbackBaseRoots = useFallbackRoots,
        )
    }

    private fun shouldHandleDimBehind(viewRootData: ViewRootData): Boolean =
        try {
            (viewRootData.layoutParams.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
        } catch (e: Exception) {
            false
        }

    /**
     * The root itself never counts, and leaf views always do. ViewGroups count only when they
     * paint a background or foreground, so a transparent layout over a video gets no patch pasted
     * over it.
     */
    private fun shouldRecordOcclusionRect(
        view: View,
        root: ViewGroup,
    ): Boolean {
        if (view == root) return false
        return when (view) {
            is ViewGroup -> view.background != null || view.foreground != null
            else -> true
        }
    }

    private fun shouldTreatAsOverlayRoot(
        viewRoot: ViewRootData,
        baseToken: IBinder?,
    ): Boolean {
        // Prefers the attached view's token and falls back to the token in the layout params.
        val viewToken = viewRoot.view.windowToken ?: viewRoot.layoutParams.token
        // True when there is no base token, or when both tokens are the same object. A missing
        // view token against a present base token gives false.
        val sharesBaseToken = !(baseToken != null && (viewToken == null || viewToken !== baseToken))
        val isPopupOrDialog = isDialogOrPopupWindowType(viewRoot.layoutParams.type)
        // Either test is enough: a window with another token still counts if its type is a dialog
        // or popup type.
        return sharesBaseToken || isPopupOrDialog
    }

    private fun snapshotOverlayPatches(
        destination: Bitmap,
        rects: List<Rect>,
    ): List<OverlayPatch> {
        val overlayPatches = mutableListOf<OverlayPatch>()
        for (rect in rects) {
            // Clamped to the bitmap first; rects lying fully outside are skipped.
            val clampedRect = clampRect(rect, destination.width, destination.height)
            if (clampedRect.width() <= 0 || clampedRect.height() <= 0) continue
            // A rect that can't be extracted, or running out of memory, only loses that one patch,
            // and the surface is then drawn over those views.
            try {
                val patchBitmap = Bitmap.createBitmap(
                    destination,
                    clampedRect.left,
                    clampedRect.top,
                    clampedRect.width(),
                    clampedRect.height(),
                )
                // Copied into an independent ARGB_8888 bitmap and the intermediate freed, so
                // drawing the surface afterwards can't alter the saved pixels.
                val copy = patchBitmap.copy(Bitmap.Config.ARGB_8888, false)
                patchBitmap.recycle()
                overlayPatches.add(OverlayPatch(clampedRect, copy))
            } catch (e: IllegalArgumentException) {
                // Skip patches that cannot be extracted
            } catch (e: OutOfMemoryError) {
                // Skip patches that cannot be extracted
            }
        }
        return overlayPatches
    }

    private fun traverseForOverlappingViews(
        node: View,
        root: ViewGroup,
        surfaceView: SurfaceView,
        surfaceBounds: Rect,
        accumulator: MutableList<Rect>,
    ) {
        // Stops at the SurfaceView itself, at invisible, fully transparent, unsized or detached
        // views, and at any other SurfaceView, skipping their whole subtrees.
        if (node == surfaceView) return
        if (node.visibility != View.VISIBLE) return
        if (node.alpha <= 0f) return
        if (node.width <= 0 || node.height <= 0) return
        if (!node.isAttachedToWindow) return
        if (node is SurfaceView) return

        val viewBounds = Rect()
        // A view is kept when part of it is visible and intersects the SurfaceView, subject to
        // shouldRecordOcclusionRect. ViewGroups are descended into whether or not they were kept.
        if (node.getGlobalVisibleRect(viewBounds) &&
            Rect.intersects(surfaceBounds, viewBounds) &&
            shouldRecordOcclusionRect(node, root)
        ) {
            accumulator.add(Rect(viewBounds))
        }

        if (node is ViewGroup) {
            for (i in 0 until node.childCount) {
                traverseForOverlappingViews(node.getChildAt(i), root, surfaceView, surfaceBounds, accumulator)
            }
        }
    }

    /**
     * Attempts capture via the Flutter renderer interface.
     */
    private suspend fun tryFlutterRendererBitmap(view: SurfaceView): Bitmap? =
        withContext(Dispatchers.Main.immediate) {
            // Reads a private field named flutterRenderer and calls its getBitmap method by
            // reflection, on the main thread. A missing field or method, or a result that is not a
            // Bitmap, gives null.
            try {
                val rendererField = view.javaClass.getDeclaredField("flutterRenderer")
                rendererField.isAccessible = true
                val renderer = rendererField.get(view)
                renderer?.javaClass?.getMethod("getBitmap")?.invoke(renderer) as? Bitmap
            } catch (e: Exception) {
                null
            }
        }

    /**
     * usedFallbackBaseRoots tells whether the plans came from selectBaseSurfacePlanningRoots
     * rather than from BASE roots.
     */
    data class BaseSurfaceRenderPlanSelection(
        val plans: List<SurfaceViewRenderPlan>,
        val usedFallbackBaseRoots: Boolean,
    )

    /**
     * The base window's position and dimensions in screen coordinates.
     * Used to map overlay window and SurfaceView coordinates onto the captured bitmap.
     */
    data class BaseWindowBounds(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
    )

    /**
     * Captured SurfaceView bitmap with its screen position and size.
     */
    data class CapturedSurface(
        val bitmap: Bitmap,
        val screenX: Int,
        val screenY: Int,
        val width: Int,
        val height: Int,
    )

    /**
     * Classification of a view root based on its relationship to the base window.
     *
     * - [BASE]: Roots sharing the base decor view's root view; captured via
     *   PixelCopy + drawSurfaceViews.
     * - [OVERLAY]: Dialog/popup windows or windows sharing the base window token;
     *   drawn on top of the base capture.
     * - [IGNORED]: All other roots. Excluded from all capture paths.
     */
    enum class ViewRootKind {
        BASE,
        OVERLAY,
        IGNORED,
    }

    /**
     * Pairs a view root with its [ViewRootKind] classification.
     * Ignored roots are excluded from all capture paths.
     */
    data class ClassifiedViewRoot(
        val viewRootData: ViewRootData,
        val kind: ViewRootKind,
    )

    /**
     * rect is in destination-bitmap pixels after clamping. bitmap is a private copy that is freed
     * after it is drawn back.
     */
    data class OverlayPatch(
        val rect: Rect,
        val bitmap: Bitmap,
    )

    /**
     * overlayPatchRects are the visible bounds of views over the SurfaceView, before mapping to
     * bitmap pixels. rootView is what drawSurfaceViews reports back.
     */
    data class SurfaceViewRenderPlan(
        val surfaceView: SurfaceView,
        val rootView: View,
        val overlayPatchRects: List<Rect>,
    )

    /**
     * Runs on Dispatchers.Default and moves to the main thread only for view work. The caller's
     * bitmap is filled in place and returned inside the frame. A failed or thrown capture yields
     * Result.failure, with the cause recorded.
     */
    override suspend fun executeCapture(
        request: FrameCaptureRequest,
        bitmap: Bitmap,
    ): Result<CapturedFrame> =
        withContext(Dispatchers.Default) {
            val timer = telemetry.startCaptureTimer()

            try {
                val window = request.activity.window

                // Request PixelCopy (suspends until complete)
                val capturePayload = performPixelCopyCapture(window, bitmap, request)
                // Stopped once PixelCopy resolves, so the recorded duration covers frame sync,
                // retries and compensation, but not surface or overlay drawing.
                val duration = timer.stop()

                when (val pixelCopyCapture = capturePayload.result) {
                    is PixelCopyResult.Success -> {
                        handleSuccessfulPixelCopyCapture(
                            request = request,
                            capturePayload = capturePayload,
                            successfulCapture = pixelCopyCapture,
                            duration = duration,
                        )
                    }

                    is PixelCopyResult.Failure -> {
                        handleFailedPixelCopyCapture(pixelCopyCapture)
                    }
                }
            } catch (e: Exception) {
                timer.stop()
                telemetry.recordCaptureFailure(CaptureMethod.PIXEL_COPY, e)
                Result.failure(e)
            }
        }

    /**
     * A fixed description of what this pipeline accepts. requiresMainThread is false because the
     * pipeline moves to the main thread itself wherever views are read.
     */
    override fun getCapabilities(): PipelineCapabilities =
        PipelineCapabilities(
            supportsReuseBitmap = true,
            supportsVisibilityCompensation = true,
            maxBitmapSize = Size(8192, 8192),
            supportedConfigs = listOf(Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565),
            requiresMainThread = false,
        )

    /**
     * Clears the WebView cache and stops the handler thread if it was ever started. quitSafely
     * still delivers messages that are already due.
     */
    fun release() {
        lastWebViewRects = null
        lastWebViewIds = null
        if (handlerThreadLazy.isInitialized() && getHandlerThread().isAlive) {
            getHandlerThread().quitSafely()
        }
    }
}
