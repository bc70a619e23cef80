package com.uxcam.screenshot.viewocclusion

import android.graphics.RectF
import com.uxcam.screenaction.models.ViewRootData

/** Resolves [RegistryEntry] sets to screen-space [RectF]s for screenshot masking. */
interface SensitiveRectProvider {
    /**
     * Returns one rect per visible view, so the list can be shorter than views.
     */
    fun rectsFor(
        views: Set<RegistryEntry>,
        viewRootData: ViewRootData,
    ): List<RectF>
}
