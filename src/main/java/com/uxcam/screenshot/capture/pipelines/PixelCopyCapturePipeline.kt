/*
 * Captures the current pixels of SurfaceView content found under a set of root views, using
 * PixelCopy. collectSurfaceViewRenderPlans walks each root on the main thread and pairs every
 * SurfaceView it finds with the rects from collectOverlappingViewRects. drawOverlayWindows then
 * passes those plans to captureAllSurfaceViews, which captures them concurrently and drops the
 * ones that fail. captureSurfaceView reads view state on the main thread, copies the surface into
 * a new view-sized bitmap and suspends until the copy callback fires. A private helper maps
 * snapshot view ids to the identity hashes of their scrollable ancestors.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewParent
import androidx.annotation.RequiresApi
import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.helper.OverlaySurfaceFinder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@RequiresApi(Build.VERSION_CODES.O)
internal class PixelCopyCapturePipeline {

    suspend fun drawOverlayWindows(
        rootSurfacePlans: List<SurfaceViewRenderPlan>,
    ): List<Pair<CapturedSurface, SurfaceViewRenderPlan>> {
        return coroutineScope {
            captureAllSurfaceViews(rootSurfacePlans)
        }
    }

    suspend fun collectSurfaceViewRenderPlans(roots: List<View>): List<SurfaceViewRenderPlan> =
        withContext(Dispatchers.Main) {
            val findSurfaceViews: (View) -> List<SurfaceView> = { root ->
                val out = ArrayList<SurfaceView>()
                OverlaySurfaceFinder.collectSurfaceViews(root, out)
                out
            }
            val findOverlappingRects: (View, SurfaceView) -> List<Rect> = { root, surfaceView ->
                collectOverlappingViewRects(root, surfaceView)
            }
            // The result is flat across all roots, ordered by root and then by finder order; a
            // root with no SurfaceViews adds nothing, so empty roots give an empty list.
            roots.flatMap { root ->
                findSurfaceViews(root).map { surfaceView ->
                    SurfaceViewRenderPlan(surfaceView, findOverlappingRects(root, surfaceView))
                }
            }
        }

    // Captures every planned surface in parallel and keeps only the ones that succeeded.
    suspend fun captureAllSurfaceViews(
        surfacePlans: List<SurfaceViewRenderPlan>,
    ): List<Pair<CapturedSurface, SurfaceViewRenderPlan>> = coroutineScope {
        // awaitAll returns results in list order, so the pairs keep plan order: with three plans
        // where the second fails, the first and third come back. If any capture throws,
        // coroutineScope cancels the others.
        surfacePlans.map { plan ->
            async {
                val surface = captureSurfaceView(plan.surfaceView)
                if (surface != null) surface to plan else null
            }
        }.awaitAll().filterNotNull()
    }

    suspend fun captureSurfaceView(view: SurfaceView): CapturedSurface? {
        // These locals are written inside withContext and read after it returns, since the block
        // finishes before execution continues here.
        var isShown = false
        var viewWidth = 0
        var viewHeight = 0
        val location = IntArray(2)
        // View state has to be read on the main thread.
        withContext(Dispatchers.Main) {
            isShown = view.isShown
            viewWidth = view.width
            viewHeight = view.height
            // The location is filled only when a capture will go ahead; otherwise the method
            // returns null below and the zeros are never used.
            if (isShown && viewWidth > 0 && viewHeight > 0) {
                view.getLocationOnScreen(location)
            }
        }
        if (!isShown || viewWidth <= 0 || viewHeight <= 0) return null

        // The bitmap matches the view size; a 1080 by 600 view needs 1080 × 600 × 4 = 2,592,000
        // bytes.
        val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
        val success = suspendCancellableCoroutine<Boolean> { cont ->
            try {
                PixelCopy.request(
                    view,
                    bitmap,
                    { copyResult -> cont.resume(copyResult == PixelCopy.SUCCESS) },
                    Handler(Looper.getMainLooper()),
                )
            } catch (e: Exception) {
                // A surface that is not yet valid makes the request throw; it counts as failure.
                cont.resume(false)
            }
        }
        if (!success) {
            // On failure the bitmap is recycled here because nothing else holds it; on success it
            // is handed to CapturedSurface.
            bitmap.recycle()
            return null
        }
        // These are the screen coordinates read before the copy, not after it.
        return CapturedSurface(bitmap, location[0], location[1])
    }

    /**
     * Entries are keyed by the rect's viewId and hold scrollable ancestors nearest-first. An
     * unresolved view gets no entry, and a repeated viewId overwrites the earlier list.
     */
    private suspend fun computeScrollableAncestryForSnapshot(snapshot: OcclusionSnapshot): Map<Int, List<Int>> =
        withContext(Dispatchers.Main) {
            val result = mutableMapOf<Int, List<Int>>()
            for (rootSnapshot in snapshot.roots) {
                try {
                    val scanRoot = rootSnapshot.rootData.view
                    for (rectSnapshot in rootSnapshot.rects) {
                        try {
                            val targetView = findViewByIdentity(scanRoot, rectSnapshot.viewId) ?: continue
                            val scrollableAncestorIds = mutableListOf<Int>()
                            var parent: ViewParent? = targetView.parent
                            // The walk stops at the first parent that is not a View, which ends
                            // the loop at the top of the hierarchy.
                            while (parent is View) {
                                if (isScrollableView(parent)) {
                                    scrollableAncestorIds.add(System.identityHashCode(parent))
                                }
                                parent = parent.parent
                            }
                            result[rectSnapshot.viewId] = scrollableAncestorIds
                        } catch (_: Exception) {
                            // Skip individual view-ID resolution failures
                        }
                    }
                } catch (_: Exception) {
                    // Skip individual root scanning failures
                }
            }
            result
        }
}
