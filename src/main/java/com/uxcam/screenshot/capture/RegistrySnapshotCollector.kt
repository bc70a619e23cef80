/*
 * For each view root in the request, asks the registry for occluded views under its root view and
 * turns them into rect snapshots via the processor. Each root yielding at least one rect adds one
 * snapshot to the caller's shared list.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.viewocclusion.ViewRoot

/**
 * Collects [OcclusionRootSnapshot]s from all view roots of the request.
 */
internal class RegistrySnapshotCollector(
    private val request: FrameCaptureRequest,
    private val processor: OcclusionProcessor,
    private val snapshots: MutableList<OcclusionRootSnapshot>,
) {
    fun collect() {
        for (rootData in request.viewRoots) {
            try {
                val root = rootData.view.rootView
                val entries = processor.sensitiveViewRegistry.allOccludedViews(ViewRoot(root))
                if (entries.isEmpty()) continue // fast path
                val rects = mutableListOf<OcclusionRectSnapshot>()
                for (entry in entries) {
                    // Entries for which buildRectSnapshot returns null are dropped, so a root may
                    // add nothing.
                    processor.buildRectSnapshot(entry, rootData)?.let { rects.add(it) }
                }
                if (rects.isNotEmpty()) snapshots.add(OcclusionRootSnapshot(rootData, rects))
            } catch (_: Exception) { /* non-fatal — skip this root on any unexpected error */ }
        }
    }
}
