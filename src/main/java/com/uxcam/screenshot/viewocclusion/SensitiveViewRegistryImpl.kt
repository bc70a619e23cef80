/*
 * Keeps the set of views whose pixels should be occluded, from manual registrations and from
 * automatic detection passes grouped by root, plus views explicitly allowed, which override both.
 * Every mutation goes through onMain, so the weak maps are only touched on the main looper;
 * readers either compute there directly or post to it and wait up to 100 ms. Manual registrations
 * also store a ManualDescriptor, which bindManualDescriptors later uses to find and occlude an
 * equivalent view under a freshly created root. A detach listener drops auto entries as views
 * leave the window.
 */
package com.uxcam.screenshot.viewocclusion

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.uxcam.shared.state.TransitionOcclusionRect

import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Thread-safe default implementation. */
internal class SensitiveViewRegistryImpl(
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) : SensitiveViewRegistry {

    /**
     * Per-view occlusion flag; entries created by replaceAuto always carry blockGestures = true.
     */
    private data class Meta(
        val blockGestures: Boolean
    )

    /**
     * blockGestures is mutable so a repeated registerManual can update the flag in place without
     * replacing the map key.
     */
    private data class ManualDescriptorEntry(
        val descriptor: ManualDescriptor,
        var blockGestures: Boolean
    )

    /**
     * Instance-independent description of a manually registered view, used to locate an equivalent
     * view in another root; each null field acts as a wildcard in matches and classMatches.
     */
    data class ManualDescriptor(
        val viewId: Int,
        val contextSignature: String?,
        val windowType: Int?,
        val hierarchyPath: List<Int>?,
        val viewClassName: String?
    ) {
        /**
         * A null signature or window type matches any root, so a descriptor created from a root
         * without WindowManager.LayoutParams matches roots of every window type.
         */
        fun matches(rootSignature: String?, rootWindowType: Int?): Boolean {
            val signatureMatches = contextSignature == null || contextSignature == rootSignature
            val windowTypeMatches = windowType == null || windowType == rootWindowType
            return signatureMatches && windowTypeMatches
        }

        /**
         * Tries the id lookup first and accepts it only if the class also matches; otherwise it
         * falls back to walking hierarchyPath. A null path yields null, and an empty path means
         * the root itself.
         */
        fun findCandidate(root: ViewGroup): View? {
            if (viewId != View.NO_ID) {
                root.findViewById<View>(viewId)?.let { candidate ->
                    if (classMatches(candidate)) return candidate
                }
            }

            val path = hierarchyPath ?: return null
            if (path.isEmpty()) {
                return root.takeIf { classMatches(it) }
            }

            var current: View = root
            for (index in path) {
                val group = current as? ViewGroup ?: return null
                // Gives up when the stored index no longer exists instead of guessing; path [0, 2]
                // means root.getChildAt(0), then that view's getChildAt(2).
                if (index !in 0 until group.childCount) return null
                current = group.getChildAt(index)
            }

            return current.takeIf { classMatches(it) }
        }

        private fun classMatches(candidate: View): Boolean {
            return viewClassName == null || candidate.javaClass.name == viewClassName
        }

        // Descriptors that both carry a view id are identified by id and window, ignoring hierarchy position.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ManualDescriptor) return false
            // Example: two descriptors with id 5, the same signature and the same window type but
            // different paths or classes are equal, so re-registering a moved view updates the
            // existing entry.
            if (viewId != View.NO_ID && other.viewId != View.NO_ID) {
                return viewId == other.viewId &&
                    contextSignature == other.contextSignature &&
                    windowType == other.windowType
            }
            return contextSignature == other.contextSignature &&
                windowType == other.windowType &&
                hierarchyPath == other.hierarchyPath &&
                viewClassName == other.viewClassName
        }

        override fun hashCode(): Int {
            // Only signature and window type are hashed: both branches of equals compare them, so
            // a descriptor with an id and an equal one without hash the same.
            var result = contextSignature?.hashCode() ?: 0
            result = 31 * result + (windowType ?: 0)
            return result
        }

        companion object {
            /**
             * Returns null when rootView is not a ViewGroup; windowType is null when the root's
             * layoutParams are not WindowManager.LayoutParams.
             */
            fun create(view: View): ManualDescriptor? {
                val root = view.rootView as? ViewGroup ?: return null
                val signature = signature(root.context)
                val windowType = (root.layoutParams as? WindowManager.LayoutParams)?.type
                // path may be null when buildPath cannot reach the root, leaving only the id
                // lookup in findCandidate.
                val path = if (root == view) emptyList() else buildPath(root, view)
                return ManualDescriptor(
                    viewId = view.id,
                    contextSignature = signature,
                    windowType = windowType,
                    hierarchyPath = path,
                    viewClassName = view.javaClass.name
                )
            }

            /**
             * Climbs from the target, recording each view's index in its parent, then reverses so
             * the path reads from the root downward: a target that is child 2 of root child 0
             * collects [2, 0] and returns [0, 2]. It returns null when a parent is not a ViewGroup
             * or the climb never reaches root.
             */
            private fun buildPath(root: ViewGroup, target: View): List<Int>? {
                val path = mutableListOf<Int>()
                var current: View? = target
                while (current != null && current != root) {
                    val parent = current.parent as? ViewGroup ?: return null
                    val index = parent.indexOfChild(current)
                    if (index == -1) return null
                    path += index
                    current = parent
                }
                return if (current != root) null else path.apply { reverse() }
            }
        }
    }

    /**
     * Weak keys let registered views be garbage-collected; allow and occlude are kept mutually
     * exclusive by setManualAllow and registerManual.
     */
    private val manualOcclude = WeakHashMap<View, Meta>()
    private val manualAllow = WeakHashMap<View, Unit>()

    /**
     * Auto-detected views per root, rebuilt wholesale by each replaceAuto call.
     */
    private val autoByRoot = WeakHashMap<ViewRoot, WeakHashMap<View, Meta>>()
    /**
     * Marks views that already have prunerListener, so attachPruner adds it once per flag.
     */
    private val listenerAttached = WeakHashMap<View, Boolean>()
    /**
     * Strong-keyed and insertion-ordered, so descriptors outlive their views and
     * clearViewInstances; they are removed by clearAll, unregisterManual and setManualAllow.
     */
    private val manualDescriptors = LinkedHashMap<ManualDescriptor, ManualDescriptorEntry>()

    /**
     * On detach, only auto entries and the listener flag are dropped; manual occlusions stay so a
     * reattached view remains masked.
     */
    private val prunerListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            onMain {
                autoByRoot.values.forEach { it.remove(v) }
                listenerAttached.remove(v)
            }
        }
    }

    /**
     * Allow wins over every source: the view leaves manual, auto and descriptor state so
     * bindManualDescriptors will not re-occlude a matching view.
     */
    override fun setManualAllow(view: View) = onMain {
        manualOcclude.remove(view)
        manualAllow[view] = Unit
        autoByRoot.values.forEach { it.remove(view) }
        removeManualDescriptor(view)

        attachPruner(view)
    }

    /**
     * Reverses any earlier allow for this view before recording the occlusion and its descriptor.
     */
    override fun registerManual(view: View, blockGestures: Boolean) = onMain {
        manualAllow.remove(view)
        manualOcclude[view] = Meta(blockGestures)
        recordManualDescriptor(view, blockGestures)

        attachPruner(view)
    }

    override fun replaceAuto(root: ViewRoot, allAuto: Collection<View>) = onMain {
        val perRoot = autoByRoot.getOrPut(root) { WeakHashMap() }
        // Views missing from this pass are no longer sensitive.
        perRoot.clear()

        // Counts allowed views left out: 5 detected views with 1 allowed gives perRoot size 4 and
        // skippedCount 1.
        var skippedCount = 0
        for (view in allAuto) {
            if (manualAllow.containsKey(view)) {
                skippedCount++
                continue
            }
            perRoot[view] = Meta(blockGestures = true)
            attachPruner(view)
        }

        // Empty per-root maps are dropped, so autoByRoot[root] is null rather than empty when
        // nothing was detected.
        if (perRoot.isEmpty()) autoByRoot.remove(root)

        SensitiveViewTelemetry.recordAutoReplace(
            root,
            allAuto.size,
            perRoot.size,
            skippedCount
        )
    }

    /**
     * The view rejoins the auto set only after the next replaceAuto includes it.
     */
    override fun clearManualAllow(view: View) = onMain { manualAllow.remove(view) }

    /**
     * Leaves manualAllow and auto entries untouched.
     */
    override fun unregisterManual(view: View) = onMain {
        manualOcclude.remove(view)
        removeManualDescriptor(view)
    }

    /**
     * Keeps manual maps and descriptors; listeners stay on views, but with the flags cleared
     * attachPruner removes and re-adds them rather than stacking duplicates.
     */
    override fun clearViewInstances() = onMain {
        autoByRoot.clear()
        listenerAttached.clear()
    }

    override fun clearAll() = onMain {
        clearViewInstances()
        manualOcclude.clear()
        manualAllow.clear()
        manualDescriptors.clear()
    }

    /**
     * Blocks a background caller for up to 100 ms; if the posted task has not run by then, or the
     * wait is interrupted, the empty default is returned.
     */
    override fun allOccludedViews(root: ViewRoot): Set<RegistryEntry> {
        val runOnMain = Looper.myLooper() == Looper.getMainLooper()

        // If we're already on the main thread, just compute.
        if (runOnMain) {
            return buildSnapshot(root)
        }

        // Otherwise hop to main and wait briefly for its value.
        val latch = CountDownLatch(1)
        var result: Set<RegistryEntry> = emptySet()
        mainHandler.post {
            result = buildSnapshot(root)
            latch.countDown()
        }
        try {
            if (!latch.await(100, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "SensitiveViewRegistryImpl: Timeout waiting for main-thread snapshot")
            }
        } catch (ie: InterruptedException) {
            Log.w(TAG, "SensitiveViewRegistryImpl: Snapshot interrupted", ie)
            Thread.currentThread().interrupt() // preserve interrupt status
        }

        return result
    }

    /**
     * The callback runs on the main thread, inline when already there, otherwise after a post.
     */
    override fun allOccludedViewsAsync(root: ViewRoot, callback: (Set<RegistryEntry>) -> Unit) {
        onMain { callback(buildSnapshot(root)) }
    }

    /**
     * Matches each stored descriptor against the new root's signature and window type, then
     * occludes the located view. Views already allowed or occluded are skipped, so an explicit
     * flag is never overwritten.
     */
    override fun bindManualDescriptors(root: View) = onMain {
        val rootGroup = root as? ViewGroup ?: return@onMain
        if (manualDescriptors.isEmpty()) return@onMain

        val rootSignature = signature(root.context)
        val windowType = (root.layoutParams as? WindowManager.LayoutParams)?.type
        manualDescriptors.forEach { (descriptor, entry) ->
            if (!descriptor.matches(rootSignature, windowType)) return@forEach
            val candidate = descriptor.findCandidate(rootGroup) ?: return@forEach

            if (candidate in manualAllow || candidate in manualOcclude) return@forEach

            manualOcclude[candidate] = Meta(entry.blockGestures)

            attachPruner(candidate)
        }
    }

    /**
     * Same wait-on-main pattern as allOccludedViews, with an empty list on timeout.
     */
    override fun allTransitionRects(): List<TransitionOcclusionRect> {
        val runOnMain = Looper.myLooper() == Looper.getMainLooper()

        if (runOnMain) {
            return buildTransitionRects()
        }

        val latch = CountDownLatch(1)
        var result: List<TransitionOcclusionRect> = emptyList()
        mainHandler.post {
            result = buildTransitionRects()
            latch.countDown()
        }
        try {
            if (!latch.await(100, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "SensitiveViewRegistryImpl: Timeout waiting for transition rects")
            }
        } catch (ie: InterruptedException) {
            Log.w(TAG, "SensitiveViewRegistryImpl: Transition rects interrupted", ie)
            Thread.currentThread().interrupt()
        }

        return result
    }

    // Helpers
    private fun onMain(block: () -> Unit) {
        // Off the main thread the block is posted, so the change takes effect later, in posting
        // order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun attachPruner(view: View) {
        try {
            // put returns the previous value, so the listener is only added when the flag was not
            // already true; removing first avoids a second registration on a view whose flag was
            // cleared.
            if (listenerAttached.put(view, true) != true) {
                view.removeOnAttachStateChangeListener(prunerListener) // idempotent
                view.addOnAttachStateChangeListener(prunerListener)
            }
        } catch (_: Exception) { /* defensive */ }
    }

    /**
     * Compares by identity; any exception counts as not in the root.
     */
    private fun inRoot(view: View, root: ViewRoot): Boolean = try { view.rootView === root.viewRoot } catch (_: Exception) { false }

    private fun buildSnapshot(root: ViewRoot): Set<RegistryEntry> {
        // Counts manual views in this root whether or not attached, so telemetry counts can exceed
        // the returned set's size.
        val manualCount = manualOcclude.count { (candidate, _) ->
            inRoot(candidate, root)
        }
        val autoPerRoot = autoByRoot[root]
        val autoCount = autoPerRoot?.size ?: 0

        val result = buildSet {
            manualOcclude.forEach { (v, meta) ->
                if (inRoot(v, root) && v.isAttachedToWindow) {
                    add(RegistryEntry(v, Source.MANUAL, meta.blockGestures))
                }
            }
            // Auto entries for views also registered manually are omitted, so the manual source
            // and flag take precedence.
            autoPerRoot?.forEach { (v, meta) ->
                if (v !in manualOcclude && v.isAttachedToWindow) {
                    add(RegistryEntry(v, Source.AUTO, meta.blockGestures))
                }
            }
        }

        SensitiveViewTelemetry.recordSnapshot(root, manualCount, autoCount)
        return result
    }

    /**
     * Spans every root, not one, and uses screen coordinates; location (10, 20) with a 100×50 view
     * gives Rect(10, 20, 110, 70). The location array is reused for each view.
     */
    private fun buildTransitionRects(): List<TransitionOcclusionRect> {
        val rects = mutableListOf<TransitionOcclusionRect>()
        val location = IntArray(2)

        // Collect manual occlusions
        for ((view, meta) in manualOcclude) {
            try {
                if (!view.isShown || view.visibility != View.VISIBLE || !view.isAttachedToWindow) continue
                view.getLocationOnScreen(location)
                val w = view.width
                val h = view.height
                // Zero-sized views, such as those not yet laid out, produce no rectangle.
                if (w <= 0 || h <= 0) continue
                rects.add(TransitionOcclusionRect(
                    rect = Rect(location[0], location[1], location[0] + w, location[1] + h),
                    blockGestures = meta.blockGestures
                ))
            } catch (_: Exception) { }
        }

        // Collect auto occlusions (not already in manual)
        for (perRoot in autoByRoot.values) {
            for ((view, meta) in perRoot) {
                // Skips views already emitted by the manual loop, keeping one rectangle per view.
                if (view in manualOcclude) continue
                try {
                    if (!view.isShown || view.visibility != View.VISIBLE || !view.isAttachedToWindow) continue
                    view.getLocationOnScreen(location)
                    val w = view.width
                    val h = view.height
                    if (w <= 0 || h <= 0) continue
                    rects.add(TransitionOcclusionRect(
                        rect = Rect(location[0], location[1], location[0] + w, location[1] + h),
                        blockGestures = meta.blockGestures
                    ))
                } catch (_: Exception) { }
            }
        }

        return rects
    }

    /**
     * An equal descriptor, for example the same id in the same window, updates the existing
     * entry's flag instead of adding a second one.
     */
    private fun recordManualDescriptor(view: View, blockGestures: Boolean) {
        ManualDescriptor.create(view)?.let { descriptor ->
            val existing = manualDescriptors[descriptor]
            if (existing != null) {
                existing.blockGestures = blockGestures
            } else {
                manualDescriptors[descriptor] = ManualDescriptorEntry(descriptor, blockGestures)
            }
        }
    }

    /**
     * The descriptor is rebuilt from the view's current state, so removal only finds an entry that
     * still compares equal: by id when both carry one, otherwise by path and class.
     */
    private fun removeManualDescriptor(view: View) {
        ManualDescriptor.create(view)?.let { descriptor ->
            manualDescriptors.remove(descriptor)
        }
    }

    companion object {
        private const val TAG = "SensitiveViewRegistry"
    }
}
