/*
 * Keeps the latest ScreenSnapshot in an AtomicReference, so readers always get one whole immutable
 * snapshot. update stamps the time a screen becomes stable. current hides the previous name and
 * the transition occlusion once a stable snapshot is older than 500 ms. clear resets to an empty,
 * unstable snapshot.
 */
package com.uxcam.shared.state

import java.util.concurrent.atomic.AtomicReference

internal class OcclusionScreenState {
    private val state = AtomicReference(
        ScreenSnapshot(
            screenName = null,
            previousScreenName = null,
            contextId = null,
            isStable = false
        )
    )

    fun clear() {
        state.set(
            ScreenSnapshot(
                screenName = null,
                previousScreenName = null,
                contextId = null,
                isStable = false
            )
        )
    }

    fun current(): ScreenSnapshot {
        // The snapshot is read once, so every check below sees the same snapshot.
        val snapshot = state.get()
        return if (
            snapshot.transitionCompleteTimeNs > 0 &&
            snapshot.isStable &&
            System.nanoTime() - snapshot.transitionCompleteTimeNs > TRANSITION_ANIMATION_TIMEOUT_NS
        ) {
            // For a snapshot stable since time t, a read at t+600 ms drops both fields, while a
            // read at t+300 ms returns the snapshot unchanged. The stored state is never altered
            // here.
            snapshot.copy(previousScreenName = null, transitionOcclusionSnapshot = null)
        } else {
            snapshot
        }
    }

    fun update(
        screenName: String?,
        previousScreenName: String?,
        contextId: Long?,
        isStable: Boolean,
        transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = null
    ) {
        val current = state.get()
        state.set(
            ScreenSnapshot(
                screenName = screenName,
                previousScreenName = previousScreenName,
                contextId = contextId,
                isStable = isStable,
                transitionCompleteTimeNs = if (isStable) System.nanoTime() else 0L,
                transitionOcclusionSnapshot = (if (isStable) current.transitionOcclusionSnapshot else null)
                    ?: transitionOcclusionSnapshot
            )
        )
    }

    companion object {
        private const val TRANSITION_ANIMATION_TIMEOUT_NS = 500_000_000L // 500ms
    }
}
