package com.uxcam.screenshot.capture

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Walks the view roots in a previously captured occlusion snapshot and counts
 * the checked views and those that are missing, detached or hidden.
 */
internal fun OcclusionProcessor.validateOcclusionSnapshotViews(
    snapshot: OcclusionSnapshot,
    totalViewsChecked: Ref.IntRef,
    request: FrameCaptureRequest,
    detachedViewCount: Ref.IntRef,
    staleViewCount: Ref.IntRef
) {
    // Counters only grow here, adding to the caller's starting values.
    for (root in snapshot.roots) {
        for (rect in root.rects) {
            totalViewsChecked.element++

            val view = findViewById(rect.viewId, request.viewRoots)
            // Each rect counts at most once. Missing or detached views count as detached, hidden
            // ones as stale, and visible attached ones in neither.
            if (view == null) {
                detachedViewCount.element++
                telemetry.recordStaleSnapshot("view_not_found", rect.viewId)
            } else if (!view.isAttachedToWindow) {
                detachedViewCount.element++
                telemetry.recordStaleSnapshot("view_detached", rect.viewId)
            } else if (!view.isShown || view.visibility != View.VISIBLE) {
                staleViewCount.element++
                telemetry.recordStaleSnapshot("view_hidden", rect.viewId)
            }
        }
    }
}
