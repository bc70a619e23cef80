/*
 * Builds an OcclusionSnapshotProvider that updates sensitive-view regions in the registry and,
 * when allowed, scans WebViews before asking the occlusion processor for a snapshot. The
 * suspending path switches to the main dispatcher to scan views, then gathers WebView results when
 * the feature flag and scanner allow, and attaches them to the processor's snapshot. The
 * synchronous path first rebuilds the view roots from the decor view if the request has none,
 * scans on the calling thread, and returns the processor's sync snapshot. Both capture paths turn
 * exceptions into a null snapshot.
 */
package com.uxcam.screenshot.capture

import android.graphics.Rect
import android.view.ViewGroup
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.ViewRoot
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All collaborators are optional: view scanning needs both the scanner and the registry, and a
 * missing decision repository means text fields are not occluded.
 */
internal class SnapshotProviderFactory(
    private val occlusionProcessor: OcclusionProcessor?,
    private val sensitiveViewScanner: SensitiveViewScanner?,
    private val sensitiveViewRegistry: SensitiveViewRegistry?,
    private val occlusionDecisionRepository: OcclusionDecisionRepository?,
    private val webViewOcclusionScanner: WebViewOcclusionScanner? = null
) {

    /**
     * Returns null when processing is disabled or there is no processor, so callers must handle a
     * missing provider.
     */
    fun create(enableOcclusionProcessing: Boolean = true): OcclusionSnapshotProvider? {
        if (!enableOcclusionProcessing || occlusionProcessor == null) {
            return null
        }
        return object : OcclusionSnapshotProvider {
            override suspend fun captureSnapshot(request: FrameCaptureRequest): OcclusionSnapshot? {
                return try {
                    // Scanning comes before prepareSnapshot, so any registry updates are in place
                    // when the snapshot is prepared.
                    if (sensitiveViewScanner != null && sensitiveViewRegistry != null) {
                        scanSensitiveViews(request)
                    }
                    val webViewResults = if (FrameCaptureFeatureFlags.isEnabled(
                            FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED) &&
                        webViewOcclusionScanner != null) {
                        scanWebViews(request)
                    } else null
                    // Only webViewResults is replaced. If prepareSnapshot returns null, the whole
                    // result is null and any WebView results are dropped.
                    occlusionProcessor.prepareSnapshot(request)?.copy(
                        webViewResults = webViewResults
                    )
                } catch (e: Exception) {
                    null
                }
            }

            override fun captureNativeRectsSync(request: FrameCaptureRequest): OcclusionSnapshot? {
                return try {
                    // Rebuild view roots from the decor view when the request carries none
                    val safeRequest = refreshViewRootsIfEmpty(request)
                    // Scan sensitive views on the caller thread before snapshot capture
                    if (sensitiveViewScanner != null && sensitiveViewRegistry != null) {
                        scanSensitiveViewsSync(safeRequest)
                    }
                    occlusionProcessor.prepareSnapshotSync(safeRequest)
                } catch (e: Exception) {
                    null
                }
            }

            /**
             * This is a separate entry for WebView scanning. It returns null when the flag is off
             * or there is no scanner.
             */
            override suspend fun scanWebViewsAsync(request: FrameCaptureRequest): List<WebViewOcclusionData>? {
                return if (FrameCaptureFeatureFlags.isEnabled(
                        FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED) &&
                    webViewOcclusionScanner != null) {
                    scanWebViews(request)
                } else null
            }
        }
    }

    // Falls back to the activity's decor view when the request has no view roots
    private fun refreshViewRootsIfEmpty(request: FrameCaptureRequest): FrameCaptureRequest {
        // The request is returned unchanged whenever it already has roots, or the window or decor
        // view is missing or detached.
        if (request.viewRoots.isNotEmpty()) return request
        val window = request.activity.window ?: return request
        val decorView = window.decorView ?: return request
        if (!decorView.isAttachedToWindow) return request
        val location = IntArray(2)
        decorView.getLocationOnScreen(location)
        // The rect is built in screen coordinates. For example, a 1080x2337 decor view at (0, 63)
        // gives Rect(0, 63, 1080, 2400).
        val rect = Rect(
            location[0], location[1],
            location[0] + decorView.width, location[1] + decorView.height
        )
        return request.copy(
            viewRoots = listOf(ViewRootData(decorView, rect, window.attributes))
        )
    }

    private suspend fun scanSensitiveViews(request: FrameCaptureRequest) {
        if (sensitiveViewScanner == null || sensitiveViewRegistry == null) return
        // Main.immediate runs the block on the main thread, and it does not re-dispatch when the
        // caller is already there, because scanning touches views.
        withContext(Dispatchers.Main.immediate) {
            try {
                // Without a screen tag, the activity's simple class name serves as the screen
                // identity.
                val screenTagName = request.screenTagName ?: request.activity.javaClass.simpleName
                val shouldOcclude = occlusionDecisionRepository?.shouldOccludeTextFields(
                    ScreenId(screenTagName)
                ) ?: false

                // Each root is scanned in its own try, so one failing root does not stop the
                // others.
                for (viewRootData in request.viewRoots) {
                    try {
                        // Roots whose view is not a ViewGroup are skipped entirely.
                        if (viewRootData.view is ViewGroup) {
                            // The registry entry is keyed on the root view of this root's view.
                            val viewRoot = ViewRoot(viewRootData.view.rootView)
                            val scannedRegions = sensitiveViewScanner.scan(
                                rootView = viewRootData.view as ViewGroup,
                                screenTagName = screenTagName,
                                matchDescendants = true,
                                occludeTextFields = shouldOcclude
                            )
                            // The scanned regions are stored under that ViewRoot, and then the
                            // manual descriptors are bound from the same view.
                            sensitiveViewRegistry.replaceAuto(viewRoot, scannedRegions)
                            sensitiveViewRegistry.bindManualDescriptors(viewRootData.view)
                        }
                    } catch (e: Exception) {
                        // Non-fatal, continue with other roots
                    }
                }
            } catch (e: Exception) {
                // Scan must not break capture
            }
        }
    }

    /**
     * This does the same work as scanSensitiveViews, but without a dispatcher switch, so it runs
     * on whatever thread calls it.
     */
    private fun scanSensitiveViewsSync(request: FrameCaptureRequest) {
        if (sensitiveViewScanner == null || sensitiveViewRegistry == null) return
        try {
            val screenTagName = request.screenTagName ?: request.activity.javaClass.simpleName
            val shouldOcclude = occlusionDecisionRepository?.shouldOccludeTextFields(
                ScreenId(screenTagName)
            ) ?: false

            for (viewRootData in request.viewRoots) {
                try {
                    if (viewRootData.view is ViewGroup) {
                        val viewRoot = ViewRoot(viewRootData.view.rootView)
                        val scannedRegions = sensitiveViewScanner.scan(
                            rootView = viewRootData.view as ViewGroup,
                            screenTagName = screenTagName,
                            matchDescendants = true,
                            occludeTextFields = shouldOcclude
                        )
                        sensitiveViewRegistry.replaceAuto(viewRoot, scannedRegions)
                        sensitiveViewRegistry.bindManualDescriptors(viewRootData.view)
                    }
                } catch (e: Exception) {
                    // Non-fatal, continue with other roots
                }
            }
        } catch (e: Exception) {
            // Scan must not break capture
        }
    }

    /**
     * The screen tag and occlusion decision are derived the same way as in the view scans. The
     * view of every root is passed, including views that are not ViewGroups.
     */
    private suspend fun scanWebViews(request: FrameCaptureRequest): List<WebViewOcclusionData>? {
        return try {
            val screenTagName = request.screenTagName
                ?: request.activity.javaClass.simpleName

            val shouldOcclude = occlusionDecisionRepository?.shouldOccludeTextFields(
                ScreenId(screenTagName)
            ) ?: false

            val viewRootViews = request.viewRoots.map { it.view }
            val results = webViewOcclusionScanner?.scanAllWebViews(
                activity = request.activity,
                viewRoots = viewRootViews,
                shouldOccludeTextFields = shouldOcclude,
                500L
            )

            // An empty or missing result is turned into null, so callers only need a null check.
            if (results.isNullOrEmpty()) null else results
        } catch (e: Exception) {
            // Any failure during the WebView scan also yields null.
            null
        }
    }

    companion object {
        private const val TAG = "SnapshotProviderFactory"
    }
}
