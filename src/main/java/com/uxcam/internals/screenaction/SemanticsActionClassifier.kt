/*
 * Maps a node's semantics configuration to one trackable type, testing its cases in a fixed
 * priority order so that the first match wins.
 */
package com.uxcam.internals.screenaction

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * Classifies Compose node types based on their semantic configuration.
 */
internal class SemanticsActionClassifier {
    companion object {
        @JvmStatic
        fun classify(config: SemanticsConfiguration): TrackableNodeType {
            // Role is compared through its string form, and a missing role gives null, which
            // matches none of the role branches.
            val role = config.getOrNull(SemanticsProperties.Role)?.toString()
            // Order decides overlaps: a field that also has OnClick is EDIT_TEXT, a Switch with
            // OnClick stays SWITCH, and clickable text becomes BUTTON rather than TEXT.
            return when {
                config.getOrNull(SemanticsProperties.EditableText) != null ||
                        config.contains(SemanticsActions.SetText) -> TrackableNodeType.EDIT_TEXT
                role == "Switch" -> TrackableNodeType.SWITCH
                role == "RadioButton" -> TrackableNodeType.RADIO_BUTTON
                role == "Button" || config.contains(SemanticsActions.OnClick) -> TrackableNodeType.BUTTON
                config.contains(SemanticsActions.SetProgress) -> TrackableNodeType.SEEK_BAR
                config.getOrNull(SemanticsProperties.Text)?.isNotEmpty() == true -> TrackableNodeType.TEXT
                role == "Image" -> TrackableNodeType.IMAGE
                else -> TrackableNodeType.UNKNOWN
            }
        }
    }
}
