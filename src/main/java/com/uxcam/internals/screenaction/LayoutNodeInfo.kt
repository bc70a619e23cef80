package com.uxcam.internals.screenaction

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntRect
import kotlin.sequences.Sequence

/**
 * Represents a Compose layout node.
 */
data class LayoutNodeInfo(
    val name: String,
    val bounds: IntRect,
    val modifiers: List<Modifier>,
    val children: Sequence<ComposeNodeInfo>
) : ComposeNodeInfo()
