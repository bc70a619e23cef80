package com.uxcam.shared.state

/**
 * An immutable snapshot of screen state at a point in time.
 */
internal data class ScreenSnapshot(
    val screenName: String?,
    val previousScreenName: String?,
    val contextId: Long?,
    val isStable: Boolean,
    val transitionCompleteTimeNs: Long = 0L,
    val transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = null
)
