/*
 * Carries the width, height and bitmap config that ResourcePoolManager passes to the pool when
 * acquiring a capture bitmap.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Resource requirements for capture operation
 */
data class ResourceRequirements(
    val width: Int,
    val height: Int,
    val config: Bitmap.Config = Bitmap.Config.ARGB_8888
) {
    companion object {
        /**
         * Fixed constants, not measured from any display.
         */
        fun default(): ResourceRequirements = ResourceRequirements(
            width = 1080,
            height = 1920,
            config = Bitmap.Config.ARGB_8888
        )
    }
}
