package com.uxcam.screenshot.viewocclusion

import android.view.View
import com.uxcam.shared.state.TransitionOcclusionRect

/**
 * Central registry that stores sensitive view instances.
 */
internal interface SensitiveViewRegistry {
    /**
     * Register a view for occlusion
     * 
     * @param view View to occlude (stored by instance)
     * @param blockGestures True to block user interactions with this view
     */
    fun registerManual(view: View, blockGestures: Boolean = false)

    /**
     * Unregister a manually registered view
     * 
     * @param view View instance to unregister
     */
    fun unregisterManual(view: View)

    /**
     * Replace automatically detected sensitive views for a view root
     * 
     * @param root View root the views belong to
     * @param allAuto All auto-detected view instances
     */
    fun replaceAuto(root: ViewRoot, allAuto: Collection<View>)

    /**
     * Get all registered views for a view root.
     * 
     * @param root View root
     * @return Set of sensitive RegistryEntry objects (may be empty)
     */
    fun allOccludedViews(root: ViewRoot): Set<RegistryEntry>

    /**
     * Get all occluded views asynchronously for a view root.
     * 
     * @param root View root
     * @param callback Lambda invoked with the occluded views
     */
    fun allOccludedViewsAsync(
        root: ViewRoot,
        callback: (Set<RegistryEntry>) -> Unit,
    )

    /**
     * Allow-list a view so it is not occluded.
     */
    fun setManualAllow(view: View)

    /**
     * Remove any manual allow-listing for the given view.
     */
    fun clearManualAllow(view: View)

    /**
     * Bind a root view to register manual occlusion descriptors
     */
    fun bindManualDescriptors(root: View)

    /**
     * Clear all registry state
     */
    fun clearAll()

    fun clearViewInstances()

    /**
     * Get transition-specific occlusion rects
     */
    fun allTransitionRects(): List<TransitionOcclusionRect>
}
