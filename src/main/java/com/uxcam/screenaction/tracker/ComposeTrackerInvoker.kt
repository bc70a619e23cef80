/*
 * Calls the Compose helper's gesture lookup through reflection, so callers need no direct link to
 * Compose classes. It checks a cached availability flag, then a lazily resolved Method, and
 * completes the callback with null if either is missing or the call throws.
 */
package com.uxcam.screenaction.tracker

import android.util.Log
import com.uxcam.internals.screenaction.ComposeClassCache
import com.uxcam.internals.screenaction.ComposeGestureMethodProvider
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.ViewRootData
import java.lang.reflect.Method

/**
 * Thin reflective bridge to [ComposeTrackerHelper]. If Compose is unavailable
 * or the call fails, [getScreenActionOnGesture] completes by invoking the
 * callback with `null`.
 */
internal object ComposeTrackerInvoker {

    private const val TAG = "ComposeTrackerInvoker"
    private const val HELPER_CLASS = "com.uxcam.screenaction.tracker.ComposeTrackerHelper"
    private const val HELPER_METHOD = "getComposeScreenActionOnGesture"

    /**
     * Resolved once on first use; a null result makes every later call complete with null.
     */
    private val helperMethod: Method? by lazy(ComposeGestureMethodProvider())

    @JvmStatic
    fun getScreenActionOnGesture(
        screenTag: String?,
        viewRoot: ViewRootData,
        gestureData: GestureData,
        isOverlay: Boolean,
        onResult: (ScreenAction?) -> Unit
    ) {
        // return onResult(null) returns the callback's Unit, so the function ends right after the
        // callback runs.
        if (!ComposeClassCache.isAvailable) return onResult(null)
        val method = helperMethod ?: return onResult(null)
        try {
            // A null receiver works because @JvmStatic gives the helper a static method; on
            // success the helper may deliver the result later on the main thread.
            method.invoke(
                null, // static method
                screenTag,
                viewRoot,
                gestureData,
                isOverlay,
                onResult
            )
        } catch (e: Throwable) {
            // Any failure is logged and completes with null.
            when (e) {
                is NoClassDefFoundError -> {
                    Log.w(TAG, "Compose classes not found at runtime: ${e.message}")
                    onResult(null)
                }

                is ClassNotFoundException -> {
                    Log.w(TAG, "Compose helper class not found: ${e.message}")
                    onResult(null)
                }

                else -> {
                    Log.e(TAG, "Failed to invoke Compose tracker", e)
                    onResult(null)
                }
            }
        }
    }
}
