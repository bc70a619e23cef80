/*
 * Masks sensitive parts of a captured screen bitmap by drawing solid rectangles, a blur or
 * detected text boxes straight onto its pixels, in a fixed layer order. Registry views are first
 * turned into rect snapshots on the main thread by prepareSnapshot or prepareSnapshotSync.
 * processOcclusions then runs on a background dispatcher and moves to the main thread only for
 * keyboard insets and live view lookups. Rects from each source (registry views, keyboard insets,
 * WebView snapshots, Compose entries, frame-carried rects, manual rects and transition snapshots)
 * are converted to canvas pixels by mapRectForCanvas or mapScreenRectToPixelCopyCanvas. The choice
 * depends on the frame's capture method and on whether the rect belongs to a window other than the
 * activity's own. A weak per-view cache of the last good rect is shared by all snapshot-building
 * calls, so a failed location lookup can reuse an earlier position.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.blur.GpuBlur
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.keyboardoverlay.KeyboardInsetsTracker
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.repository.ComposeOcclusionRepository
import com.uxcam.screenshot.repository.OcclusionRulesRepository
import com.uxcam.screenshot.state.ScreenshotStateHolder
import com.uxcam.screenshot.viewocclusion.RegistryEntry
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.ViewRoot
import com.uxcam.shared.state.TransitionOcclusionSnapshot
import geometry.CoordinateClamp
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Coordinates occlusion rendering for captured frames.
 *
 * This class orchestrates all occlusion passes and their dependencies:
 * - Registry-based Views
 * - Keyboard overlays (window-based + legacy fallback)
 * - WebView rects
 * - Compose overlays
 * - Cross-platform rects (Flutter/React Native)
 * - Legacy manual rects
 * - AI text occlusion
 */
internal class OcclusionProcessor(
    private val sensitiveViewRegistry: SensitiveViewRegistry,
    private val composeOcclusionRepository: ComposeOcclusionRepository,
    private val screenshotStateHolder: ScreenshotStateHolder,
    private val occlusionRulesRepository: OcclusionRulesRepository,
    private val aiTextOcclusionEngine: AITextOcclusionEngine?,
    private val telemetry: FrameCaptureTelemetry,
    private val config: OcclusionConfig = OcclusionConfig()
) {
    companion object {
        private const val TAG = "UXCam_Occlusion"
        /**
         * Share of a rect's area that a later opaque window or a keyboard rect must cover before
         * the rect is dropped from drawing. For example, a 100x100 rect overlapped by 99x99 gives
         * 0.9801 and is filtered out, while 97x100 gives 0.97 and is still drawn.
         */
        private const val COVERAGE_THRESHOLD = 0.98f
    }

    /**
     * Single fill paint for every mask rectangle drawn by the layer methods. Its color is read
     * from config once, when the processor is built.
     */
    private val occlusionPaint = Paint().apply {
        color = config.occlusionColor
        style = Paint.Style.FILL
    }
    /**
     * Fill for the keyboard placeholder band, used by both the insets path and the decor-height
     * fallback.
     */
    private val keyboardOverlayPaint = Paint().apply {
        color = 0xFFCCCCCC.toInt()
        style = Paint.Style.FILL
    }
    /**
     * Paint for the placeholder's label. Its size and anti-aliasing are fixed here, and
     * drawKeyboardLabel centers the text with it.
     */
    private val keyboardTextPaint = Paint().apply {
        color = Color.BLACK
        textSize = 16f
        isAntiAlias = true
    }

    // Cache for last valid occlusion rect per view to avoid flicker when location lookup fails.
    private val lastOcclusionRects = WeakHashMap<View, OcclusionRectSnapshot>()

    /**
     * Prepares an occlusion snapshot for a request.
     */
    suspend fun prepareSnapshot(request: FrameCaptureRequest): OcclusionSnapshot? {
        // Collects registry rects on the main thread and stores the display's pixel size, not the
        // captured bitmap's size, as the canvas dimensions. No WebView rects are passed here, so
        // that field keeps its default.
        val rootSnapshots = collectRegistrySnapshots(request)
        val metrics = request.activity.resources.displayMetrics
        return OcclusionSnapshot(
            roots = rootSnapshots,
            canvasWidth = metrics.widthPixels.toFloat(),
            canvasHeight = metrics.heightPixels.toFloat()
        )
    }

    /**
     * Synchronous snapshot preparation for the synchronous capture API.
     */
    fun prepareSnapshotSync(request: FrameCaptureRequest): OcclusionSnapshot {
        // Same result as prepareSnapshot, but visibility and view locations are read on the
        // calling thread with no dispatcher switch. It therefore belongs on the main thread, like
        // the collection step of the suspend version.
        val rootSnapshots = collectRegistrySnapshotsSync(request)
        val metrics = request.activity.resources.displayMetrics
        return OcclusionSnapshot(
            roots = rootSnapshots,
            canvasWidth = metrics.widthPixels.toFloat(),
            canvasHeight = metrics.heightPixels.toFloat()
        )
    }

    /**
     * Processes all configured occlusions for a frame.
     *
     * @param frame The captured frame to occlude
     * @param request The original request
     * @param latchedSnapshot Optional latched occlusion snapshot
     */
    suspend fun processOcclusions(
        frame: CapturedFrame,
        request: FrameCaptureRequest,
        latchedSnapshot: OcclusionSnapshot? = null
    ): CapturedFrame = withContext(Dispatchers.Default) {
        // Start time for the processing duration that createProcessedFrame adds to the frame's
        // captureTimeMs.
        val startedAtMs = System.currentTimeMillis()
        val bitmap = frame.bitmap
        val activity = request.activity
        // The simple class name serves as the screen name for the full-screen rule lookup.
        val activityName = activity.javaClass.simpleName

        try {
            // The canvas draws into the frame's own bitmap, so every layer changes the original
            // pixels in place. Later layers paint over earlier ones.
            val canvas = Canvas(bitmap)

            // Validation only counts missing and moved views and logs the totals. It does not
            // change the rects that the later layers draw.
            latchedSnapshot?.let { validateOcclusionSnapshot(it, request) }

            // LAYER 1: Fullscreen occlusions (behind everything)
            getFullScreenOcclusion(activityName)?.let { occlusion ->
                applyFullScreenOcclusion(canvas, bitmap, occlusion, activity)
            }

            // LAYER 2: Keyboard overlay
            applyKeyboardOverlayInsets(canvas, request, frame)

            // LAYER 3: Registry-based view occlusions
            applyRegistryOcclusions(canvas, request, frame, latchedSnapshot, activityName)

            // LAYER 4: WebView occlusions
            applyWebViewOcclusions(canvas, request, frame, latchedSnapshot)

            // LAYER 5: Compose view-based occlusions
            applyComposeOcclusions(canvas, request, frame)

            // LAYER 6: Cross-platform occlusions (React Native/Flutter)
            applyCrossPlatformOcclusions(canvas, request, frame)

            // LAYER 7: Legacy/manual fallback occlusions.
            applyLegacyManualOcclusions(canvas, request, frame)

            // LAYER 8: Screen transition occlusions
            getTransitionOcclusionSnapshot()?.let { snapshot ->
                applyTransitionOcclusions(canvas, request, frame, snapshot)
            }

            // LAYER 9: Secure window override
            applySecureWindowOcclusion(canvas, request)

            // Reached only when every layer finished without throwing. The returned frame wraps
            // the same bitmap with occlusionApplied set to true.
            createProcessedFrame(frame, System.currentTimeMillis() - startedAtMs, true)

        } catch (e: Exception) {
            // An exception from any layer stops the remaining layers, and the unchanged frame
            // object is returned. Its bitmap may already hold the layers that ran before the
            // failure.
            Log.e(TAG, "Error processing occlusions", e)
            frame
        }
    }

    /**
     * Applies fullscreen occlusion (overlay, blur or AI text).
     *
     * Uses GPU blur when config.useGPUBlur is enabled and available,
     * falling back to a CPU stack blur otherwise.
     */
    private suspend fun applyFullScreenOcclusion(
        canvas: Canvas,
        bitmap: Bitmap,
        occlusion: UXCamOcclusion,
        activity: Activity
    ) {
        // Handles one of three occlusion kinds. The overlay kind paints the whole canvas with the
        // rule's color.
        when (occlusion) {
            is UXCamOverlay -> {
                canvas.drawColor(occlusion.color)
                telemetry.recordOcclusionType("overlay", "color=${occlusion.color}")
            }
            is UXCamBlur -> {
                withContext(Dispatchers.Default) {
                    // The dp radius is converted with densityDpi / 160 and capped at 25 px. For
                    // example, 10 dp at 420 dpi gives 26.25 px, which is capped to 25.
                    val actualRadius = convertDpToPixel(occlusion.blurRadius, activity).let {
                        if (it > 25f) 25f else it
                    }
                    // GPU blur is tried only when it is enabled and available. A false result from
                    // applyBlur also falls through to the CPU stack blur below.
                    val appliedGpu = config.useGPUBlur && GpuBlur.isAvailable() &&
                        GpuBlur.applyBlur(activity, bitmap, actualRadius)

                    if (!appliedGpu) {
                        // The CPU blur works on a whole-pixel radius. A radius that rounds to 0
                        // skips blurring, but a CPU blur is still recorded in telemetry.
                        val radius = Math.round(actualRadius)
                        if (radius >= 1) {
                            val w = bitmap.width
                            val h = bitmap.height
                            // The whole bitmap is read into ARGB ints. The r, g and b arrays hold
                            // the horizontally blurred channels between the two passes.
                            val wh = w * h
                            val pix = IntArray(wh)
                            bitmap.getPixels(pix, 0, w, 0, 0, w, h)
                            val wm = w - 1
                            val hm = h - 1
                            // div is the window width in pixels. For example, radius 3 gives a
                            // 7-pixel window.
                            val div = radius + radius + 1
                            val r = IntArray(wh)
                            val g = IntArray(wh)
                            val b = IntArray(wh)
                            val vmin = IntArray(Math.max(w, h))
                            // divsum equals radius + 1, and the triangular weights of the window
                            // add up to divsum squared. dv therefore turns a weighted sum into its
                            // average by table lookup. For example, radius 3 gives weights
                            // 1,2,3,4,3,2,1, which sum to 16, so dv[16 * 200] is 200.
                            val divsum = (div + 1) shr 1
                            val divsumSq = divsum * divsum
                            val dv = IntArray(256 * divsumSq)
                            for (d in dv.indices) dv[d] = d / divsumSq
                            // Ring buffer of the div pixels currently inside the sliding window.
                            // stackpointer marks the center entry.
                            val stack = Array(div) { IntArray(3) }
                            val r1 = radius + 1
                            var yi = 0
                            var yw = 0
                            // Horizontal pass
                            for (y in 0 until h) {
                                // The in sums hold the pixels right of center, the out sums hold
                                // the center and the pixels to its left, and rsum, gsum and bsum
                                // hold the weighted total.
                                var rinsum = 0; var ginsum = 0; var binsum = 0
                                var routsum = 0; var goutsum = 0; var boutsum = 0
                                var rsum = 0; var gsum = 0; var bsum = 0
                                // Seeds the window for the row. Positions left of 0 repeat the
                                // row's first pixel, and positions past the end are clamped to the
                                // last column wm.
                                for (i in -radius..radius) {
                                    val p = pix[yi + Math.min(wm, Math.max(i, 0))]
                                    val sir = stack[i + radius]
                                    sir[0] = (p and 0xff0000) shr 16; sir[1] = (p and 0x00ff00) shr 8; sir[2] = p and 0x0000ff
                                    val rbs = r1 - Math.abs(i)
                                    rsum += sir[0] * rbs; gsum += sir[1] * rbs; bsum += sir[2] * rbs
                                    if (i > 0) { rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2] }
                                    else { routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2] }
                                }
                                var stackpointer = radius
                                for (x in 0 until w) {
                                    // Writes the averaged value for this pixel before the window
                                    // slides one step to the right.
                                    r[yi] = dv[rsum]; g[yi] = dv[gsum]; b[yi] = dv[bsum]
                                    rsum -= routsum; gsum -= goutsum; bsum -= boutsum
                                    // Sliding one step removes the left half from the total,
                                    // evicts the oldest stack entry, loads the pixel radius+1 to
                                    // the right, adds it, then moves the new center from the in
                                    // sums to the out sums.
                                    var sir = stack[(stackpointer - radius + div) % div]
                                    routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2]
                                    // On the first row, vmin caches each x's clamped right-hand
                                    // column. The cache is reused for all later rows, since the
                                    // column index does not depend on y.
                                    if (y == 0) vmin[x] = Math.min(x + radius + 1, wm)
                                    val p = pix[yw + vmin[x]]
                                    sir[0] = (p and 0xff0000) shr 16; sir[1] = (p and 0x00ff00) shr 8; sir[2] = p and 0x0000ff
                                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]
                                    rsum += rinsum; gsum += ginsum; bsum += binsum
                                    stackpointer = (stackpointer + 1) % div
                                    sir = stack[stackpointer % div]
                                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]
                                    rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2]
                                    yi++
                                }
                                // yw moves to the start of the next row in the flat pixel array.
                                yw += w
                            }
                            // Vertical pass
                            for (x in 0 until w) {
                                var rinsum = 0; var ginsum = 0; var binsum = 0
                                var routsum = 0; var goutsum = 0; var boutsum = 0
                                var rsum = 0; var gsum = 0; var bsum = 0
                                // yp starts radius rows above the top. Math.max(0, yp) repeats the
                                // top row for positions above the image.
                                var yp = -radius * w
                                for (i in -radius..radius) {
                                    yi = Math.max(0, yp) + x
                                    val sir = stack[i + radius]
                                    sir[0] = r[yi]; sir[1] = g[yi]; sir[2] = b[yi]
                                    val rbs = r1 - Math.abs(i)
                                    rsum += r[yi] * rbs; gsum += g[yi] * rbs; bsum += b[yi] * rbs
                                    if (i > 0) { rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2] }
                                    else { routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2] }
                                    // yp stops advancing once i reaches hm, so a bitmap shorter
                                    // than the window reuses its last row.
                                    if (i < hm) yp += w
                                }
                                yi = x
                                var stackpointer = radius
                                for (y in 0 until h) {
                                    // Keeps each source pixel's alpha bits and packs the
                                    // vertically averaged channels into the lower 24 bits.
                                    pix[yi] = (-0x1000000 and pix[yi]) or
                                        (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]
                                    rsum -= routsum; gsum -= goutsum; bsum -= boutsum
                                    var sir = stack[(stackpointer - radius + div) % div]
                                    routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2]
                                    // In this pass vmin caches row offsets (row index times w)
                                    // instead of column indexes. It is filled while processing the
                                    // first column.
                                    if (x == 0) vmin[y] = Math.min(y + r1, hm) * w
                                    val p = x + vmin[y]
                                    sir[0] = r[p]; sir[1] = g[p]; sir[2] = b[p]
                                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]
                                    rsum += rinsum; gsum += ginsum; bsum += binsum
                                    stackpointer = (stackpointer + 1) % div
                                    sir = stack[stackpointer]
                                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]
                                    rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2]
                                    yi += w
                                }
                            }
                            // Writes the blurred pixels back into the same bitmap the canvas draws
                            // to.
                            bitmap.setPixels(pix, 0, w, 0, 0, w, h)
                        }
                        telemetry.recordOcclusionType("blur", "radius=${occlusion.blurRadius}, method=CPU")
                    } else {
                        telemetry.recordOcclusionType("blur", "radius=${occlusion.blurRadius}, method=GPU")
                    }
                }
            }
            is UXCamAITextOcclusion -> {
                // AI text masking needs both the config flag and an engine instance. Otherwise
                // only a "disabled" marker is recorded and the frame stays unmasked by this layer.
                if (config.enableAITextOcclusion && aiTextOcclusionEngine != null) {
                    withContext(Dispatchers.Default) {
                        applyAITextOcclusion(canvas, bitmap, occlusion)
                    }
                } else {
                    telemetry.recordOcclusionType("ai_text", "disabled")
                }
            }
        }
    }

    /**
     * Draws the keyboard overlay from the keyboard insets, falling back to the legacy path on failure.
     */
    private suspend fun applyKeyboardOverlayInsets(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame
    ) {
        // An exception anywhere in this path, including from the insets tracker, switches to the
        // decor-height fallback.
        try {
            val flags = request.activity.window.attributes.flags
            // Secure windows get no keyboard placeholder, because the last layer blacks out the
            // whole frame for them.
            if ((flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                telemetry.recordKeyboardOverlaySkipped("secure_window")
                return
            }
            val keyboardInsetsTracker: KeyboardInsetsTracker = ScreenshotModule.getInstance().keyboardInsetsTracker
            // The tracker is queried on the main thread. Main.immediate runs the call at once when
            // processing is already on that thread.
            val overlayRects = withContext(Dispatchers.Main.immediate) {
                keyboardInsetsTracker.getOverlayRects(request.activity)
            }
            if (overlayRects.isEmpty()) {
                telemetry.recordKeyboardOverlaySkipped("no_rects")
                return
            }
            val captureMethod = frame.metadata.captureMethod
            overlayRects.forEach { rect ->
                val screenRect = RectF(rect)
                // Each inset rect is matched to the window that contains its center, or else
                // overlaps it most, and is then scaled into canvas space for the frame's capture
                // method.
                val bestRoot = findBestRootForWindowRect(screenRect, request.viewRoots)
                val mappedRect = mapRectForCanvas(screenRect, canvas, bestRoot, request, captureMethod)
                canvas.drawRect(mappedRect, keyboardOverlayPaint)
                drawKeyboardLabel(canvas, mappedRect)
            }
            // Records how many placeholder rects were drawn from insets.
            telemetry.recordKeyboardOverlayDrawn(overlayRects.size, "insets")
        } catch (e: Exception) {
            telemetry.recordKeyboardOverlayFallbackUsed()
            applyKeyboardOverlayLegacyFallback(canvas, request, frame)
        }
    }

    /**
     * Draws one full-width placeholder band along the bottom of the canvas. Its height is the
     * tracker's keyboard height scaled by canvas height over decor height. Every exception is
     * swallowed, so this fallback can never fail the frame.
     */
    private suspend fun applyKeyboardOverlayLegacyFallback(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame
    ) {
        try {
            // Without a content view there is no decor to measure, so nothing is drawn.
            val decor = request.activity.findViewById<View>(android.R.id.content)?.rootView ?: return
            val keyboardInsetsTracker: KeyboardInsetsTracker = ScreenshotModule.getInstance().keyboardInsetsTracker
            val keyboardHeight = withContext(Dispatchers.Main.immediate) {
                keyboardInsetsTracker.getKeyboardHeightPx(request.activity)
            }
            if (keyboardHeight <= 0) {
                telemetry.recordKeyboardOverlaySkipped("fallback_no_keyboard")
                return
            }

            val canvasWidth = canvas.width.toFloat()
            val canvasHeight = canvas.height.toFloat()
            val viewWidth = decor.width.takeIf { it > 0 } ?: canvas.width
            val viewHeight = decor.height.takeIf { it > 0 } ?: canvas.height
            // For example, an 800 px keyboard with a decor height of 2400 on a 1200-high canvas
            // gives scale 0.5 and a band starting at 1200 - 400 = 800. scalingFactor is used only
            // when both the decor height and the canvas height are zero.
            val scale = if (viewHeight > 0) canvasHeight / viewHeight else request.scalingFactor
            val keyboardTopY = canvasHeight - (keyboardHeight * scale).toInt()
            // A keyboard taller than the scaled canvas is clamped so that the band starts at the
            // top edge.
            val safeTopY = if (keyboardTopY < 0f) 0f else keyboardTopY
            val keyboardRect = RectF(0f, safeTopY, canvasWidth, canvasHeight)

            canvas.drawRect(keyboardRect, keyboardOverlayPaint)
            drawKeyboardLabel(canvas, keyboardRect)
            telemetry.recordKeyboardOverlayDrawn(1, "decor_delta")
        } catch (e: Exception) {
            // Best-effort fallback only.
        }
    }

    /**
     * Applies legacy/manual occlusion rectangles.
     */
    private fun applyLegacyManualOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame
    ) {
        // Manual rects apply to one frame only. On every path (null list, empty list, failure or
        // success) the holder's list is cleared and the flag reset by setRectAddedFromFlutter is
        // set to false, so a rect masks just the next processed frame.
        val rectsToHide = screenshotStateHolder.rectsToHide ?: run {
            screenshotStateHolder.clearRectsToHide()
            screenshotStateHolder.setRectAddedFromFlutter(false)
            return
        }
        if (rectsToHide.isEmpty()) {
            screenshotStateHolder.clearRectsToHide()
            screenshotStateHolder.setRectAddedFromFlutter(false)
            return
        }
        try {
            val captureMethod = frame.metadata.captureMethod
            rectsToHide.forEach { rect ->
                if (rect != null && rect.right > 0 && rect.bottom > 0) {
                    val windowRect = RectF(rect)
                    val bestRoot = findBestRootForWindowRect(windowRect, request.viewRoots)
                    val decorView = request.activity.window.decorView
                    // Under PixelCopy, a rect whose best-matching window is not the activity's
                    // decor window is mapped from screen space. All other rects go through the
                    // generic mapper together with that root's offset.
                    val inOtherRoot = bestRoot != null && bestRoot.view.rootView != decorView.rootView
                    val isPixelCopyOtherRoot = captureMethod == "PixelCopy" && inOtherRoot
                    val canvasRect = if (isPixelCopyOtherRoot) {
                        mapScreenRectToPixelCopyCanvas(windowRect, canvas, request)
                    } else {
                        mapRectForCanvas(windowRect, canvas, bestRoot, request, captureMethod)
                    }
                    canvas.drawRect(canvasRect, occlusionPaint)
                }
            }
        } catch (_: Exception) {
            // Best-effort only.
        } finally {
            // Clearing in finally means a failure partway through the list still discards the rest
            // of the list.
            screenshotStateHolder.clearRectsToHide()
            screenshotStateHolder.setRectAddedFromFlutter(false)
        }
    }

    /**
     * Applies Compose occlusions.
     */
    private fun applyComposeOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame
    ) {
        try {
            // Each composable's rect is its own x, y, right and bottom plus its parent offset.
            val composablesToHide = composeOcclusionRepository.getComposablesToHide()
            val captureMethod = frame.metadata.captureMethod

            for (composable in composablesToHide) {
                val isOffset = composable.parentX != 0f || composable.parentY != 0f
                // The source window is found by matching the composable view's root. If the weak
                // reference has been cleared, nothing matches and the rect is mapped as if it
                // belonged to the primary window with no root offset.
                val sourceRootData = request.viewRoots.firstOrNull {
                    composable.view.get()?.rootView == it.view.rootView
                }
                val decorView = request.activity.window.decorView

                val isSecondaryWindow = sourceRootData != null &&
                    sourceRootData.view.rootView != decorView.rootView
                val localWindowRect = RectF(
                    composable.x + composable.parentX,
                    composable.y + composable.parentY,
                    composable.right + composable.parentX,
                    composable.bottom + composable.parentY
                )
                // For an offset composable in the primary window, the window frame origin is
                // subtracted to get window coordinates. For example, a parent at (0,200), a window
                // top of 80 and a composable y of 10 give a window top of 130.
                val windowRect = if (isOffset && !isSecondaryWindow) {
                    val l = sourceRootData?.winFrame?.left?.toFloat() ?: 0f
                    val t = sourceRootData?.winFrame?.top?.toFloat() ?: 0f
                    RectF(localWindowRect.left - l, localWindowRect.top - t, localWindowRect.right - l, localWindowRect.bottom - t)
                } else localWindowRect

                // Composables in a secondary window under PixelCopy use the unshifted rect,
                // treated as screen coordinates.
                val useLocalOnScreen = captureMethod == "PixelCopy" && isSecondaryWindow
                val canvasRect = if (useLocalOnScreen) {
                    mapScreenRectToPixelCopyCanvas(localWindowRect, canvas, request)
                } else {
                    mapRectForCanvas(windowRect, canvas, sourceRootData, request, captureMethod)
                }
                canvas.drawRect(canvasRect, occlusionPaint)
            }
        } catch (_: Exception) { }
    }

    /**
     * Masks rects carried on the frame itself. Under PixelCopy they are treated as screen
     * coordinates. Otherwise they are shifted by the primary window's frame origin and mapped
     * against the primary root, whichever window contains them.
     */
    private fun applyCrossPlatformOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame
    ) {
        val crossPlatformRects = frame.crossPlatformOcclusionRects
        if (crossPlatformRects.isEmpty()) return
        try {
            val captureMethod = frame.metadata.captureMethod
            val decorRoot = request.activity.window.decorView.rootView
            val primaryRoot = request.viewRoots.firstOrNull { it.view.rootView == decorRoot }
            crossPlatformRects.forEach { rect ->
                if (rect.right <= 0 || rect.bottom <= 0) return@forEach
                val windowRect = RectF(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())
                val bestRoot = findBestRootForWindowRect(windowRect, request.viewRoots)
                val isSecondaryRoot = bestRoot != null && bestRoot.view.rootView != decorRoot
                val canvasRect = if (captureMethod == "PixelCopy") {
                    mapScreenRectToPixelCopyCanvas(windowRect, canvas, request)
                } else {
                    val dx = primaryRoot?.winFrame?.left?.toFloat() ?: 0f
                    val dy = primaryRoot?.winFrame?.top?.toFloat() ?: 0f
                    val shifted = RectF(windowRect.left - dx, windowRect.top - dy, windowRect.right - dx, windowRect.bottom - dy)
                    mapRectForCanvas(shifted, canvas, primaryRoot, request, captureMethod)
                }
                canvas.drawRect(canvasRect, occlusionPaint)
            }
        } catch (_: Exception) { }
    }

    /**
     * Applies screen transition occlusions (e.g., during activity animations).
     */
    private fun applyTransitionOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        snapshot: TransitionOcclusionSnapshot
    ) {
        val captureMethod = frame.metadata.captureMethod
        // Transition rects from the shared screen state are always treated as screen coordinates.
        // Each rect is drawn in its own try block, so one bad entry does not stop the others.
        for (entry in snapshot.viewRects) {
            try {
                val captureRect = RectF(entry.rect)
                val canvasRect = mapScreenRectToPixelCopyCanvas(captureRect, canvas, request)
                canvas.drawRect(canvasRect, occlusionPaint)
            } catch (_: Exception) { }
        }
        for (entry in snapshot.composeRects) {
            try {
                val captureRect = RectF(entry)
                val canvasRect = mapScreenRectToPixelCopyCanvas(captureRect, canvas, request)
                canvas.drawRect(canvasRect, occlusionPaint)
            } catch (_: Exception) { }
        }
    }

    /**
     * Runs last, so a FLAG_SECURE window ends up fully black no matter what the earlier layers
     * drew.
     */
    private fun applySecureWindowOcclusion(canvas: Canvas, request: FrameCaptureRequest) {
        try {
            val flags = request.activity.window.attributes.flags
            if ((flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                canvas.drawColor(Color.BLACK)
            }
        } catch (_: Exception) { }
    }

    /**
     * Reads the current transition snapshot from the module's shared screen state. Any failure is
     * treated as having no transition to mask.
     */
    private fun getTransitionOcclusionSnapshot(): TransitionOcclusionSnapshot? = try {
        ScreenshotModule.getInstance().occlusionScreenState.current().transitionOcclusionSnapshot
    } catch (e: Exception) {
        null
    }

    /**
     * Collects all registry-based occlusion data on the main thread.
     * @return Merged list of OcclusionRootSnapshot for all view roots
     */
    private suspend fun collectRegistrySnapshots(
        request: FrameCaptureRequest
    ): List<OcclusionRootSnapshot> {
        val snapshots = ArrayList<OcclusionRootSnapshot>()

        // All view reads happen in one main-thread block. Roots with no registered views, or whose
        // views all yield no rect, add nothing to the result.
        withContext(Dispatchers.Main.immediate) {
            for (rootData in request.viewRoots) {
                // An exception while building one root's rects drops only that root.
                try {
                    val occludedViews = sensitiveViewRegistry.allOccludedViews(ViewRoot(rootData.view.rootView))
                    if (occludedViews.isEmpty()) continue
                    val rootSnapshots = occludedViews.mapNotNull { entry ->
                        buildRectSnapshot(entry, rootData)
                    }
                    if (rootSnapshots.isNotEmpty()) {
                        snapshots += OcclusionRootSnapshot(rootData, rootSnapshots)
                    }
                } catch (_: Exception) {
                    // Skip failed roots to avoid blocking other roots
                }
            }
        }

        return snapshots
    }

    /**
     * Synchronous version of collectRegistrySnapshots.
     */
    fun collectRegistrySnapshotsSync(
        request: FrameCaptureRequest
    ): List<OcclusionRootSnapshot> {
        val snapshots = ArrayList<OcclusionRootSnapshot>()

        // Visits roots in request order, so the output keeps the request's window order, which the
        // coverage filter relies on.
        for (rootData in request.viewRoots) {
            try {
                val occludedViews = sensitiveViewRegistry.allOccludedViews(ViewRoot(rootData.view.rootView))
                if (occludedViews.isEmpty()) continue
                val rootSnapshots = occludedViews.mapNotNull { entry ->
                    buildRectSnapshot(entry, rootData)
                }
                if (rootSnapshots.isNotEmpty()) {
                    snapshots += OcclusionRootSnapshot(rootData, rootSnapshots)
                }
            } catch (_: Exception) {
                // Skip failed roots to avoid blocking other roots
            }
        }

        return snapshots
    }

    /**
     * Applies registry-based occlusions, skipping rects covered by later windows or the keyboard.
     */
    private suspend fun applyRegistryOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        latchedSnapshot: OcclusionSnapshot?,
        activityName: String
    ) {
        val captureMethod = frame.metadata.captureMethod

        // Prefer the latched snapshot, then the frame-carried one, then collect fresh data.
        val roots = if (latchedSnapshot != null) {
            latchedSnapshot.roots
        } else {
            // A frame snapshot with no roots counts as absent and triggers a fresh collection. A
            // latched snapshot is used as given, even when it is empty.
            val frameSnapshot = frame.occlusionSnapshot
            if (frameSnapshot != null && frameSnapshot.roots.isNotEmpty()) {
                frameSnapshot.roots
            } else {
                collectRegistrySnapshots(request)
            }
        }

        // Collect keyboard overlay rects in screen coordinates for IME coverage filtering
        val keyboardRectsScreen = runCatching { getKeyboardOverlayRectsInScreen(request) }.getOrElse { emptyList() }

        // Drops rects that a later opaque window or the keyboard covers almost completely. If no
        // rects remain, this layer draws nothing.
        val filteredRoots = filterCoveredRects(
            snapshots = roots,
            request = request,
            imeOverlayRectsOnScreen = keyboardRectsScreen,
            captureMethod = captureMethod
        )
        if (filteredRoots.isEmpty()) return

        filteredRoots.forEach { rootSnapshot ->
            val rootData = rootSnapshot.rootData
            val rootView = rootData.view.rootView
            // Rects in secondary roots under PixelCopy are mapped from screenRect. All others are
            // mapped from windowRect via mapRectForCanvas with their root's offset.
            val isSecondaryRoot = rootView != request.activity.window.decorView.rootView
            val isPixelCopySecondary = captureMethod == "PixelCopy" && isSecondaryRoot
            // Draw regular view occlusions
            rootSnapshot.rects.forEach { entry ->
                val canvasRect = if (isPixelCopySecondary) {
                    mapScreenRectToPixelCopyCanvas(entry.screenRect, canvas, request)
                } else {
                    mapRectForCanvas(entry.windowRect, canvas, rootData, request, captureMethod)
                }
                canvas.drawRect(canvasRect, occlusionPaint)
            }
        }
    }

    /**
     * Re-checks a latched snapshot's rects against the live view hierarchy.
     */
    private suspend fun validateOcclusionSnapshot(
        snapshot: OcclusionSnapshot,
        request: FrameCaptureRequest
    ) {
        // Counters for the debug log line only.
        var totalRects = 0
        var missingViews = 0
        var movedViews = 0
        withContext(Dispatchers.Main.immediate) {
            for (rootSnapshot in snapshot.roots) {
                for (entry in rootSnapshot.rects) {
                    totalRects++
                    val view = findViewById(entry.viewId, request.viewRoots)
                    if (view == null) {
                        missingViews++
                        continue
                    }
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    // A view counts as moved when its current screen position differs from the
                    // snapshot's top-left corner. Size changes are not checked.
                    if (location[0].toFloat() != entry.screenRect.left || location[1].toFloat() != entry.screenRect.top) {
                        movedViews++
                    }
                }
            }
            Log.d(TAG, "[ViewBased] Snapshot validation total=$totalRects missing=$missingViews moved=$movedViews")
        }
    }

    /**
     * Returns the primary window's frame size. It returns the canvas size instead when that root
     * is not in the request, its frame has no area, or the lookup throws.
     */
    private fun getBaseWindowDimensions(
        request: FrameCaptureRequest,
        canvasWidth: Float,
        canvasHeight: Float
    ): Pair<Float, Float> {
        try {
            // peekDecorView returns the decor only if it already exists. The decorView property is
            // the fallback.
            val decorView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
            val rootData = request.viewRoots.firstOrNull { it.view.rootView == decorView.rootView }

            if (rootData != null) {
                val resolvedW = (rootData.winFrame.right - rootData.winFrame.left).toFloat()
                val resolvedH = (rootData.winFrame.bottom - rootData.winFrame.top).toFloat()
                if (resolvedW > 0 && resolvedH > 0) {
                    return Pair(resolvedW, resolvedH)
                }
                return Pair(canvasWidth, canvasHeight)
            }
            return Pair(canvasWidth, canvasHeight)
        } catch (e: Exception) {
            return Pair(canvasWidth, canvasHeight)
        }
    }

    /**
     * Converts a screen rect to canvas pixels by subtracting the primary window's origin and
     * scaling by canvas size over window size. For example, a window at (0,80) sized 1080x2320 on
     * a 540x1160 canvas maps screen (100,280)-(300,480) to (50,100)-(150,200).
     */
    private fun mapScreenRectToPixelCopyCanvas(
        screenRect: RectF,
        canvas: Canvas,
        request: FrameCaptureRequest
    ): RectF {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        val primaryDecorView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
        val primaryRoot = request.viewRoots.firstOrNull { it.view.rootView == primaryDecorView.rootView }
        // Without the primary root in the request, the rect is returned as given, with no
        // translation, scaling or clamping.
        if (primaryRoot == null) {
            return screenRect
        }

        val primaryLeft = primaryRoot.winFrame.left.toFloat()
        val primaryTop = primaryRoot.winFrame.top.toFloat()
        val primaryWidth = (primaryRoot.winFrame.right - primaryRoot.winFrame.left).toFloat()
        val primaryHeight = (primaryRoot.winFrame.bottom - primaryRoot.winFrame.top).toFloat()

        val scaleX = if (primaryWidth > 0f) canvasWidth / primaryWidth else 1f
        val scaleY = if (primaryHeight > 0f) canvasHeight / primaryHeight else 1f

        val translated = RectF(
            (screenRect.left - primaryLeft) * scaleX,
            (screenRect.top - primaryTop) * scaleY,
            (screenRect.right - primaryLeft) * scaleX,
            (screenRect.bottom - primaryTop) * scaleY
        )

        // Each edge is passed through CoordinateClamp.clamp, bounded by the canvas extent. Right
        // and bottom are then raised to left and top so the rect never inverts.
        val left = CoordinateClamp.clamp(translated.left, canvasWidth)
        val top = CoordinateClamp.clamp(translated.top, canvasHeight)
        val right = CoordinateClamp.clamp(translated.right, canvasWidth)
        val bottom = CoordinateClamp.clamp(translated.bottom, canvasHeight)

        val safeRight = if (right < left) left else right
        val safeBottom = if (bottom < top) top else bottom

        return RectF(left, top, safeRight, safeBottom)
    }

    /**
     * Maps a window rect to canvas coordinates using the root size, with a uniform fallback scale.
     */
    private fun mapWindowRectToCanvas(
        windowRect: Rect,
        canvas: Canvas,
        rootWidth: Int,
        rootHeight: Int,
        fallbackUniformScale: Float
    ): RectF {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()
        // The scale on each axis is canvas size over root size, with the fallback scale used for a
        // zero root dimension. Unlike mapRectForCanvas, this adds no root offset and does not
        // widen collapsed rects.
        val scaleX = if (rootWidth > 0) canvasWidth / rootWidth else fallbackUniformScale
        val scaleY = if (rootHeight > 0) canvasHeight / rootHeight else fallbackUniformScale

        val left = CoordinateClamp.clamp(windowRect.left * scaleX, canvasWidth)
        val top = CoordinateClamp.clamp(windowRect.top * scaleY, canvasHeight)
        val right = CoordinateClamp.clamp(windowRect.right * scaleX, canvasWidth)
        val bottom = CoordinateClamp.clamp(windowRect.bottom * scaleY, canvasHeight)

        return RectF(
            left,
            top,
            if (right < left) left else right,
            if (bottom < top) top else bottom
        )
    }

    /**
     * Applies WebView-specific occlusions from the snapshot.
     */
    private fun applyWebViewOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        occlusionSnapshot: OcclusionSnapshot?
    ) {
        try {
            // Only the WebView rects of the snapshot passed in are used. The frame-carried
            // snapshot is not consulted here.
            val webViewRects = occlusionSnapshot?.webViewRects
            if (webViewRects.isNullOrEmpty()) return

            val captureMethod = frame.metadata.captureMethod
            var totalRects = 0
            var fallbackRects = 0

            // Fallback snapshots are counted for telemetry but drawn the same way as the others.
            webViewRects.forEach { snapshot ->
                if (snapshot.isFallback) fallbackRects += 1
                snapshot.rects.forEach { rect ->
                    val canvasRect = when (captureMethod) {
                        "PixelCopy" -> {
                            // mapScreenRectToPixelCopyCanvas subtracts winFrame.left/top to compute the canvas offset.
                            mapScreenRectToPixelCopyCanvas(rect, canvas, request)
                        }
                        "LegacyDraw" -> {
                            // Convert window-absolute coords to root-view-relative for correct offset.
                            val rootData = findBestRootForWindowRect(rect, request.viewRoots)
                            // The window origin subtracted here is added back by mapRectForCanvas
                            // for LegacyDraw. The net result is the screen rect scaled by the
                            // LegacyDraw source extent, both when a root is found and when it is
                            // not.
                            val rootRelativeRect = if (rootData != null) {
                                RectF(
                                    rect.left - rootData.winFrame.left,
                                    rect.top - rootData.winFrame.top,
                                    rect.right - rootData.winFrame.left,
                                    rect.bottom - rootData.winFrame.top
                                )
                            } else rect
                            mapRectForCanvas(rootRelativeRect, canvas, rootData, request, captureMethod)
                        }
                        else -> {
                            // Capture methods other than the two named ones treat WebView rects as
                            // screen coordinates, the same way PixelCopy does.
                            mapScreenRectToPixelCopyCanvas(rect, canvas, request)
                        }
                    }
                    canvas.drawRect(canvasRect, occlusionPaint)
                    totalRects += 1
                }
            }

            // Telemetry records the number of snapshots and the number of rects actually drawn.
            if (fallbackRects > 0) telemetry.recordWebViewFallbackUsed(fallbackRects)
            telemetry.recordWebViewOcclusionApplied(webViewRects.size, totalRects)
        } catch (_: Exception) {
            // Ignore failures reading or applying WebView snapshot metadata
        }
    }


    /**
     * Applies AI-based text occlusion over the detected text bounding boxes.
     */
    private suspend fun applyAITextOcclusion(
        canvas: Canvas,
        bitmap: Bitmap,
        occlusion: UXCamAITextOcclusion
    ) = withContext(Dispatchers.Default) {
        try {
            // Bridges the engine's callback API into the coroutine. Both the success and failure
            // callbacks resume it, and the boxes are drawn inside the success callback on the
            // thread the engine calls back on.
            suspendCancellableCoroutine<Unit> { continuation ->
                aiTextOcclusionEngine?.detectTextBoundingBoxes(
                    bitmap,
                    occlusion.language,
                    { boundingBoxes ->
                        boundingBoxes.forEach { box -> canvas.drawRect(box, occlusionPaint) }
                        telemetry.recordOcclusionType("ai_text", "boxes=${boundingBoxes.size}")
                        continuation.resume(Unit)
                    },
                    {
                        telemetry.recordOcclusionType("ai_text", "failed")
                        continuation.resume(Unit)
                    }
                )
            }
        } catch (e: Exception) {
            // Exceptions from starting detection or from drawing are recorded with their message
            // instead of being rethrown, so the remaining layers still run.
            telemetry.recordOcclusionType("ai_text", "error: ${e.message}")
        }
    }

    /**
     * Maps a pixel rect from source coordinates to canvas coordinates.
     */
    private fun mapRectForCanvas(
        windowRect: RectF,
        canvas: Canvas,
        root: ViewRootData?,
        request: FrameCaptureRequest,
        captureMethod: String
    ): RectF {
        val canvasW = canvas.width.toFloat()
        val canvasH = canvas.height.toFloat()

        val sourceW: Float
        val sourceH: Float
        // The source extent depends on the capture method. PixelCopy uses the primary window size,
        // LegacyDraw uses the largest right and bottom across all window frames, and any other
        // method uses the canvas itself, which gives a scale of 1.
        if (captureMethod == "PixelCopy") {
            // Use the primary window size; on an orientation mismatch use the canvas size instead.
            val (baseW, baseH) = getBaseWindowDimensions(request, canvasW, canvasH)
            if ((baseW > baseH) != (canvasW > canvasH)) {
                sourceW = canvasW
                sourceH = canvasH
            } else {
                sourceW = baseW
                sourceH = baseH
            }
        } else if (captureMethod == "LegacyDraw" && request.viewRoots.isNotEmpty()) {
            // For example, frames (0,0,1080,2400) and (0,1500,1080,2400) give a 1080x2400 source.
            // On a 540x1200 canvas both scales are then 0.5.
            var rootMaxRight = 0
            var rootMaxBottom = 0
            request.viewRoots.forEach { r ->
                rootMaxRight = Math.max(rootMaxRight, r.winFrame.right)
                rootMaxBottom = Math.max(rootMaxBottom, r.winFrame.bottom)
            }
            sourceW = rootMaxRight.toFloat()
            sourceH = rootMaxBottom.toFloat()
        } else {
            sourceW = canvasW
            sourceH = canvasH
        }

        // A zero source extent leaves that axis unscaled instead of dividing by zero.
        val scaleX = if (sourceW > 0f) canvasW / sourceW else 1f
        val scaleY = if (sourceH > 0f) canvasH / sourceH else 1f

        val scaled = when (captureMethod) {
            "PixelCopy" -> RectF(
                windowRect.left * scaleX,
                windowRect.top * scaleY,
                windowRect.right * scaleX,
                windowRect.bottom * scaleY
            )
            "LegacyDraw" -> {
                // LegacyDraw rects are root-relative; shift them by the root's window offset.
                val offsetX = root?.winFrame?.left?.toFloat() ?: 0f
                val offsetY = root?.winFrame?.top?.toFloat() ?: 0f
                RectF(
                    (windowRect.left + offsetX) * scaleX,
                    (windowRect.top + offsetY) * scaleY,
                    (windowRect.right + offsetX) * scaleX,
                    (windowRect.bottom + offsetY) * scaleY
                )
            }
            else -> RectF(
                windowRect.left * scaleX,
                windowRect.top * scaleY,
                windowRect.right * scaleX,
                windowRect.bottom * scaleY
            )
        }

        // The scaled edges are clamped to the canvas, and an inverted rect is collapsed onto its
        // left or top edge.
        var left = CoordinateClamp.clamp(scaled.left, canvasW)
        var top = CoordinateClamp.clamp(scaled.top, canvasH)
        var right = CoordinateClamp.clamp(scaled.right, canvasW)
        var bottom = CoordinateClamp.clamp(scaled.bottom, canvasH)
        if (right < left) right = left
        if (bottom < top) bottom = top

        // A collapsed side is rebuilt from the scaled size (at least 1px), centered on the clamped edge.
        if (right == left || bottom == top) {
            val rawWidth = windowRect.right - windowRect.left
            var minWidth = (if (rawWidth < 0f) 0f else rawWidth) * scaleX
            val rawHeight = windowRect.bottom - windowRect.top
            val scaledHeight = (if (rawHeight < 0f) 0f else rawHeight) * scaleY
            if (minWidth < 1f) minWidth = 1f
            if (minWidth > canvasW) minWidth = canvasW
            var minHeight = if (scaledHeight < 1f) 1f else scaledHeight
            if (minHeight > canvasH) minHeight = canvasH
            if (right == left) {
                // A collapsed width is rebuilt centered on the clamped edge, and its left edge is
                // bounded by canvas width minus the new width. For example, a zero-width rect at
                // x=100 with scale 1 becomes 1 px wide, from 99.5 to 100.5.
                left = CoordinateClamp.clamp(left - minWidth / 2f, canvasW - minWidth)
                right = left + minWidth
            }
            if (bottom == top) {
                // Height is rebuilt the same way, using the scaled raw height with a minimum of 1
                // px and a maximum of the canvas height.
                top = CoordinateClamp.clamp(top - minHeight / 2f, canvasH - minHeight)
                bottom = top + minHeight
            }
        }
        return RectF(left, top, right, bottom)
    }

    /**
     * Finds the best ViewRootData for mapping a screen-space rect.
     * Matches by position first, then by intersection area.
     */
    private fun findBestRootForWindowRect(
        windowRect: RectF,
        roots: List<ViewRootData>
    ): ViewRootData? {
        if (roots.isEmpty()) {
            return null
        }

        // The first choice is the first window whose frame contains the rect's center, truncated
        // to ints, so list order decides among overlapping windows.
        val centerX = windowRect.centerX()
        val centerY = windowRect.centerY()

        roots.firstOrNull { it.winFrame.contains(centerX.toInt(), centerY.toInt()) }?.let { return it }

        // Otherwise the window with the largest overlap area wins, and ties keep the earlier
        // window. When nothing overlaps, the first root is returned.
        var best = roots[0]
        var bestArea = -1f
        roots.forEach {
            val left: Float = Math.max(windowRect.left, it.winFrame.left.toFloat())
            val top: Float = Math.max(windowRect.top, it.winFrame.top.toFloat())
            val right = Math.min(windowRect.right, it.winFrame.right.toFloat())
            val bottom = Math.min(windowRect.bottom, it.winFrame.bottom.toFloat())
            val width = if (right - left < 0f) 0f else right - left
            val height = if (bottom - top < 0f) 0f else bottom - top
            val area = width * height
            if (area > bestArea) {
                bestArea = area; best = it
            }
        }
        return if (bestArea > 0f) best else roots.firstOrNull()
    }

    /**
     * Recursively finds a view by its identity hash code.
     */
    private fun findViewById(
        viewId: Int,
        viewRoots: List<ViewRootData>
    ): View? = viewRoots.firstNotNullOfOrNull { findViewByIdRecursive(viewId, it.view) }

    /**
     * Helper for recursive view find
     */
    private fun findViewByIdRecursive(viewId: Int, view: View): View? {
        // Depth-first search that returns the first view whose identity hash matches the id stored
        // by buildRectSnapshot. A child that throws during the lookup is skipped.
        if (System.identityHashCode(view) == viewId) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                try {
                    val child = view.getChildAt(i) ?: continue
                    val found = findViewByIdRecursive(viewId, child)
                    if (found != null) return found
                } catch (_: Exception) {}
            }
        }
        return null
    }

    /**
     * Returns the first value that is not null or blank, trimmed.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        // Returns null when every value is null, empty or whitespace. For example, (null, "  ", "
        // a ") gives "a".
        val value = values.firstOrNull { it != null && !it.isBlank() } ?: return null
        return value.trim()
    }

    /**
     * Creates a processed frame from the original.
     */
    private fun createProcessedFrame(
        original: CapturedFrame,
        processingTime: Long,
        occlusionApplied: Boolean
    ): CapturedFrame {
        // Only the metadata changes. The bitmap, frame-carried rects, snapshot and returnToPool
        // value are carried over to the new frame unchanged.
        return CapturedFrame(
            bitmap = original.bitmap,
            timestamp = original.timestamp,
            metadata = original.metadata.copy(
                captureTimeMs = original.metadata.captureTimeMs + processingTime,
                occlusionApplied = occlusionApplied
            ),
            crossPlatformOcclusionRects = original.crossPlatformOcclusionRects,
            occlusionSnapshot = original.occlusionSnapshot,
            returnToPool = original.returnToPool
        )
    }

    /**
     * Converts dp to pixels.
     */
    private fun convertDpToPixel(dp: Float, context: Context): Float {
        val densityDpi = context.resources.displayMetrics.densityDpi.toFloat()
        // Scales by densityDpi over the 160 dpi baseline. For example, 480 dpi gives 3 px per dp.
        return dp * (densityDpi / 160)
    }

    /**
     * Builds a safe occlusion rect snapshot for a single registry entry.
     */
    private fun buildRectSnapshot(entry: RegistryEntry, rootData: ViewRootData): OcclusionRectSnapshot? {
        val view = entry.view
        // Hidden, non-visible or re-parented views lose their cached rect and produce nothing, so
        // a later lookup failure cannot bring back a stale position.
        if (!view.isShown || view.visibility != View.VISIBLE || view.rootView != rootData.view.rootView) {
            lastOcclusionRects.remove(view)
            return null
        }

        val locationOnScreen = IntArray(2)
        val locationInWindow = IntArray(2)
        val rootLocation = IntArray(2)
        val rootView = rootData.view.rootView

        return try {
            view.getLocationOnScreen(locationOnScreen)
            view.getLocationInWindow(locationInWindow)
            rootView.getLocationOnScreen(rootLocation)

            val width = view.width
            val height = view.height
            // A view that has no size yet reuses its last good rect, or yields nothing when none
            // was cached.
            if (width <= 0 || height <= 0) {
                lastOcclusionRects[view]
            } else {
                val onScreen = RectF(
                    locationOnScreen[0].toFloat(),
                    locationOnScreen[1].toFloat(),
                    (locationOnScreen[0] + width).toFloat(),
                    (locationOnScreen[1] + height).toFloat()
                )
                // windowRect is relative to the view's window and screenRect is absolute. Callers
                // choose between them by capture method and by window.
                val inWindow = RectF(
                    locationInWindow[0].toFloat(),
                    locationInWindow[1].toFloat(),
                    (locationInWindow[0] + width).toFloat(),
                    (locationInWindow[1] + height).toFloat()
                )
                // viewId is the identity hash that validateOcclusionSnapshot later uses to find
                // the live view again.
                val snapshot = OcclusionRectSnapshot(
                    viewId = System.identityHashCode(view),
                    windowRect = inWindow,
                    screenRect = onScreen,
                    source = entry.source,
                    viewClassName = runCatching { view.javaClass.name }.getOrDefault("unknown")
                )
                // Every successful measurement refreshes the cache entry for this view.
                lastOcclusionRects[view] = snapshot
                snapshot
            }
        } catch (t: Throwable) {
            // Any Throwable during the location lookup falls back to the cached rect, and a log
            // line is written only when a cached rect exists.
            lastOcclusionRects[view]?.let {
                Log.d(TAG, "[ViewBased] Using cached rect (location failure) view=${view.javaClass.name} id=${System.identityHashCode(view)} cached=${it.windowRect}")
            }
            lastOcclusionRects[view]
        }
    }

    /**
     * Retrieves the full-screen occlusion for the current screen of the app
     *
     * @param screenName the current screen's name
     * @return UXCamOcclusion object (nullable)
     */
    private fun getFullScreenOcclusion(screenName: String): UXCamOcclusion? {
        // A failed rule lookup means no full-screen occlusion for that screen, and the frame
        // continues to the next layers.
        return try {
            occlusionRulesRepository.getFullScreenOcclusion(screenName)
        } catch (ex: Exception) {
            null
        }
    }

    private fun drawKeyboardLabel(canvas: Canvas, rect: RectF) {
        val label = "Keyboard"
        val textWidth = keyboardTextPaint.measureText(label)
        val x = rect.centerX() - textWidth / 2f
        // The baseline is shifted by half of descent plus ascent to center the text vertically.
        // Ascent is negative, so ascent -15 with descent 4 puts the baseline 5.5 px below the
        // rect's center.
        val y = rect.centerY() - ((keyboardTextPaint.descent() + keyboardTextPaint.ascent()) / 2f)
        canvas.drawText(label, x, y, keyboardTextPaint)
    }

    /**
     * Converts the tracker's overlay rects to screen coordinates by adding the primary window's
     * frame origin, so they can be compared with registry screen rects. The return inside
     * runCatching leaves the whole function, and failures give an empty list.
     */
    private suspend fun getKeyboardOverlayRectsInScreen(request: FrameCaptureRequest): List<RectF> {
        return runCatching {
            val keyboardInsetsTracker: KeyboardInsetsTracker = ScreenshotModule.getInstance().keyboardInsetsTracker
            val overlayRects = withContext(Dispatchers.Main.immediate) {
                keyboardInsetsTracker.getOverlayRects(request.activity)
            }
            if (overlayRects.isEmpty()) return emptyList()

            val primaryDecorView = request.activity.window.decorView
            val primaryRoot = request.viewRoots.firstOrNull { it.view.rootView == primaryDecorView.rootView }
            val offsetLeft = (primaryRoot?.winFrame?.left ?: 0).toFloat()
            val offsetTop = (primaryRoot?.winFrame?.top ?: 0).toFloat()

            overlayRects.map { rect ->
                RectF(
                    rect.left + offsetLeft,
                    rect.top + offsetTop,
                    rect.right + offsetLeft,
                    rect.bottom + offsetTop
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Drops each registry rect that isFullyCoveredByLaterRoots reports as hidden, and removes
     * roots left with no rects, so the result may be empty.
     */
    private fun filterCoveredRects(
        snapshots: List<OcclusionRootSnapshot>,
        request: FrameCaptureRequest,
        imeOverlayRectsOnScreen: List<RectF>,
        captureMethod: String
    ): List<OcclusionRootSnapshot> {
        if (snapshots.isEmpty()) return emptyList()
        val allRoots = request.viewRoots
        val activityName = request.activity.javaClass.simpleName
        return snapshots.mapNotNull { rootSnapshot ->
            val filtered = rootSnapshot.rects.filterNot { entry ->
                isFullyCoveredByLaterRoots(
                    rectOnScreen = entry.screenRect,
                    currentRoot = rootSnapshot.rootData,
                    roots = allRoots,
                    imeOverlayRectsOnScreen = imeOverlayRectsOnScreen,
                    rectEntry = entry,
                    activityName = activityName,
                    captureMethod = captureMethod
                )
            }
            if (filtered.isEmpty()) null else OcclusionRootSnapshot(rootSnapshot.rootData, filtered)
        }
    }

    /**
     * Checks only windows listed after the rect's own root in request.viewRoots, treating later
     * entries as drawn above earlier ones. It returns true as soon as one qualifying window covers
     * the threshold share of the rect.
     */
    private fun isFullyCoveredByLaterRoots(
        rectOnScreen: RectF,
        currentRoot: ViewRootData,
        roots: List<ViewRootData>,
        imeOverlayRectsOnScreen: List<RectF>,
        rectEntry: OcclusionRectSnapshot,
        activityName: String,
        captureMethod: String
    ): Boolean {
        // An empty screen rect counts as covered and is never drawn.
        if (rectOnScreen.isEmpty) return true
        val currentIndex = roots.indexOfFirst { it.view.rootView == currentRoot.view.rootView }
        // A root missing from the list is never treated as covered.
        if (currentIndex == -1) return false
        val currentToken = runCatching { currentRoot.layoutParams.token }.getOrNull()
        for (i in currentIndex + 1 until roots.size) {
            val laterRoot = roots[i]
            // A later window counts only if its root view's background is a fully opaque
            // ColorDrawable.
            if (!isLaterRootOpaque(laterRoot)) continue
            val laterType = runCatching { laterRoot.layoutParams.type }.getOrDefault(0)
            // Type 0 is skipped. It is also the value used when reading layoutParams fails.
            if (laterType == 0) continue
            if (laterType == WindowManager.LayoutParams.TYPE_BASE_APPLICATION &&
                laterRoot.view.rootView == currentRoot.view.rootView
            ) {
                // A base application window sharing the rect's own root is the same window, not a
                // cover.
                continue
            }

            // With PixelCopy, windows with a different token are not taken as covering the rect.
            val laterToken = runCatching { laterRoot.layoutParams.token }.getOrNull()
            // A null token on either side counts as a match, and non-null tokens are compared by
            // identity.
            val isSameToken = currentToken == null || laterToken == null || currentToken === laterToken

            if (captureMethod == "PixelCopy" && !isSameToken) {
                continue
            }

            // Special-case IME windows (keyboard): only filter if active keyboard overlay rect is covering enough
            if (isImeWindow(laterRoot)) {
                if (imeOverlayRectsOnScreen.isEmpty()) continue
                val entryArea = rectOnScreen.width() * rectOnScreen.height()
                if (entryArea <= 0f || imeOverlayRectsOnScreen.isEmpty()) continue
                // Keyboard windows are tested against the inset rects instead of their window
                // frame. For example, a 200x100 rect with 198x100 of it under a keyboard rect has
                // a ratio of 0.99 and is dropped.
                val coveredByIme = imeOverlayRectsOnScreen.any { imeRect ->
                    val intersection = RectF()
                    if (!intersection.setIntersect(rectOnScreen, imeRect)) return@any false
                    val intersectionArea = intersection.width() * intersection.height()
                    if ((intersectionArea / entryArea) >= COVERAGE_THRESHOLD) {
                        Log.d(TAG, "[ViewBased] Filtered IME coverage activity=$activityName view=${rectEntry.viewClassName} id=${rectEntry.viewId} rect=$rectOnScreen overlay=$imeOverlayRectsOnScreen")
                        true
                    } else false
                }
                if (coveredByIme) return true
                continue
            }

            val laterWinFrame = laterRoot.winFrame
            // Other windows are tested by their whole frame. For example, a rect with an area of
            // 10000 that overlaps a later frame by 9900 has a ratio of 0.99 and is filtered out.
            val laterRect = RectF(laterWinFrame)
            val intersection = RectF()
            if (!intersection.setIntersect(rectOnScreen, laterRect)) continue
            val entryArea = rectOnScreen.width() * rectOnScreen.height()
            if (entryArea <= 0f) continue
            val intersectionArea = intersection.width() * intersection.height()
            val coverage = intersectionArea / entryArea
            if (coverage >= COVERAGE_THRESHOLD) {
                Log.d(TAG, "[ViewBased] Filtered by later root activity=$activityName view=${rectEntry.viewClassName} id=${rectEntry.viewId} rect=$rectOnScreen laterWin=$laterWinFrame ratio=$coverage")
                return true
            }
        }
        return false
    }

    /**
     * Input method and input method dialog window types count as keyboard windows. A failed read
     * of the type counts as not a keyboard window.
     */
    private fun isImeWindow(root: ViewRootData): Boolean = runCatching {
        when (root.layoutParams.type) {
            WindowManager.LayoutParams.TYPE_INPUT_METHOD,
            WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG -> true
            else -> false
        }
    }.getOrDefault(false)

    private fun isLaterRootOpaque(root: ViewRootData): Boolean {
        // No background, a background that is not a ColorDrawable, or an alpha below 255 means the
        // window is not treated as covering anything beneath it.
        val bg = root.view.background ?: return false
        return (bg as? ColorDrawable)?.alpha == 255
    }
}
