package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.view.View

import com.uxcam.screenaction.models.ViewRootData

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapter that exposes a simple capture interface on top of the FrameCaptureOrchestrator API.
 */
class FrameCaptureAdapter(
    private val orchestrator: FrameCaptureOrchestrator,
    private val preferenceProvider: OcclusionPreferenceProvider? = null,
    private val snapshotProviderFactory: SnapshotProviderFactory? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * SupervisorJob keeps one failed capture from cancelling the other captures in this scope.
     * Once release() cancels the scope, later launches never run, so their callbacks are never
     * invoked.
     */
    private val captureScope = CoroutineScope(dispatcher + SupervisorJob())
    
    /**
     * Captures a frame using the FrameCaptureOrchestrator.
     * Returns the bitmap, the capture method and the callback that returns the bitmap to its pool,
     * or nulls if the capture failed.
     */
    @JvmOverloads
    suspend fun captureFrame(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true
    ): Triple<Bitmap?, String?, ((Bitmap) -> Unit)?> {
        // Runs in the caller's coroutine context, not on the adapter's dispatcher.
        return captureInternal(
            activity = activity,
            viewRoots = viewRoots,
            width = width,
            height = height,
            screenTagName = screenTagName,
            occlusionScreenName = occlusionScreenName,
            previousScreenName = previousScreenName,
            screenContextId = screenContextId,
            isScreenContextStable = isScreenContextStable
        )
    }

    /**
     * Captures a frame asynchronously using the FrameCaptureOrchestrator.
     * The callback is invoked on the main thread.
     */
    @JvmOverloads
    fun captureFrameAsync(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true,
        callback: (Bitmap?, String?, ((Bitmap) -> Unit)?) -> Unit
    ) {
        // Returns immediately; the capture itself runs on the constructor's dispatcher.
        captureScope.launch {
            val (bitmap, captureMethod, returnToPool) = captureInternal(
                activity = activity,
                viewRoots = viewRoots,
                width = width,
                height = height,
                screenTagName = screenTagName,
                occlusionScreenName = occlusionScreenName,
                previousScreenName = previousScreenName,
                screenContextId = screenContextId,
                isScreenContextStable = isScreenContextStable
            )

            // The callback runs even if the scope is cancelled after the capture returned. The
            // receiver owns the bitmap and should pass it to the third argument when done, if that
            // argument is non-null.
            withContext(NonCancellable + Dispatchers.Main) {
                callback.invoke(bitmap, captureMethod, returnToPool)
            }
        }
    }
    
    /**
     * The size is chosen in order: the requested size, then the decor view, then the display
     * metrics, then 1080x1920 if anything throws. Both requested values must be positive, so 0x800
     * ignores the 800 and falls through.
     */
    private fun calculateActualDimensions(activity: Activity, requestedWidth: Int, requestedHeight: Int): Pair<Int, Int> {
        // If dimensions are provided and valid, use them
        if (requestedWidth > 0 && requestedHeight > 0) {
            return requestedWidth to requestedHeight
        }
        
        // Otherwise, get actual screen dimensions
        return try {
            val view = activity.window.decorView
            // The decor view reports 0x0 until its first layout, so display metrics are used
            // instead.
            if (view.width > 0 && view.height > 0) {
                view.width to view.height
            } else {
                val display = activity.resources.displayMetrics
                display.widthPixels to display.heightPixels
            }
        } catch (e: Exception) {
            // Fallback to reasonable defaults
            1080 to 1920
        }
    }

    private suspend fun captureInternal(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true
    ): Triple<Bitmap?, String?, ((Bitmap) -> Unit)?> {
        // Any exception becomes three nulls rather than propagating to the caller.
        return try {
            // Calculate actual dimensions to use
            val (actualWidth, actualHeight) = calculateActualDimensions(activity, width, height)
            
            // Resolve occlusion preferences, falling back to defaults
            val preferences = preferenceProvider?.getPreferences(
                activity = activity,
                screenName = screenTagName
            ) ?: OcclusionPreferences()

            val snapshotProvider = snapshotProviderFactory?.create(useRgba = true)

            // Create FrameCaptureRequest
            val request = FrameCaptureRequest(
                activity = activity,
                popUpViewsContent = viewRoots,
                popUpDimensFactor = 1.0f,
                isComposePopup = detectComposePopups(viewRoots),
                resourceRequirements = ResourceRequirements(
                    width = actualWidth,
                    height = actualHeight,
                    config = Bitmap.Config.ARGB_8888
                ),
                preferences = preferences,
                screenName = screenTagName,
                occlusionScreenName = occlusionScreenName,
                previousScreenName = previousScreenName,
                snapshotProvider = snapshotProvider,
                screenContextId = screenContextId,
                isValidScreenTransition = isScreenContextStable
            )
            
            // Delegate the capture to the orchestrator
            val result = orchestrator.captureFrame(request)
            
            // A failed Result and a null value both map to three nulls, so callers cannot tell
            // them apart.
            result.getOrNull()?.let { frameResult ->
                Triple(frameResult.bitmap, frameResult.metadata.captureMethod, frameResult.returnToPool)
            } ?: Triple(null, null, null)
        } catch (e: Exception) {
            Triple(null, null, null)
        }
    }

    private fun detectComposePopups(viewRoots: List<ViewRootData>): Boolean {
        // An empty list means no popup.
        if (viewRoots.isNullOrEmpty()) return false
        return viewRoots.any { isComposePopup(it.view) }
    }

    /**
     * A null view counts as not a popup.
     */
    private fun isComposePopup(view: View?): Boolean {
        try {
            val className = view?.javaClass?.name ?: return false
            // Case-insensitive substring match; the class name must contain both words, so
            // "ComposeView" alone does not count.
            return className.contains("compose", ignoreCase = true) &&
                    className.contains("popup", ignoreCase = true)
        } catch (e: Exception) {
            // Treat an unreadable class name as not a popup
        }
        return false
    }
    
    /**
     * Cancels all pending asynchronous captures.
     */
    fun release() {
        // Only affects captureFrameAsync. captureFrame does not use this scope and keeps working
        // after release.
        captureScope.cancel()
    }
}
