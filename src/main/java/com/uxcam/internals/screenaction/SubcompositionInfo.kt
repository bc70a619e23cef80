package com.uxcam.internals.screenaction

import androidx.compose.ui.unit.IntRect
import kotlin.sequences.Sequence

/**
 * Represents a subcomposition boundary in the Compose tree.
 */
data class SubcompositionInfo(val name: String, val bounds: IntRect, val children: Sequence<ComposeNodeInfo>) :
    ComposeNodeInfo()
