package com.uxcam.internals.screenaction

import android.view.View
import com.uxcam.screenaction.compose.ComposeRootsProvider
import com.uxcam.screenaction.compose.getComposeRoots as scannableComposeRoots

/**
 * Implementation of ComposeRootsProvider that wraps each view and collects its Compose roots.
 */
class ComposeRootsProviderImpl : ComposeRootsProvider {
    override fun getComposeRoots(views: List<View>): List<Any> {
        val wrappers = views.map { view -> ViewRootWrapper(view) }
        // The roots of all views are joined in input order. An empty list gives an empty result.
        return wrappers.flatMap { wrapper -> scannableComposeRoots(wrapper) }
    }
}
