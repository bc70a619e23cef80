package com.uxcam.internals.screenaction

import com.uxcam.screenaction.tracker.ComposeTrackerHelper

/**
 * Looks up the AndroidComposeView class by reflection, or null if it is unavailable.
 */
object AndroidComposeViewClassProvider : () -> Class<*>? {
    override fun invoke(): Class<*>? {
        // Any failure, not only a missing class, yields null. This one-argument forName also
        // initializes the class.
        return ComposeTrackerHelper.runCatching {
            Class.forName("androidx.compose.ui.platform.AndroidComposeView")
        }.getOrNull()
    }
}
