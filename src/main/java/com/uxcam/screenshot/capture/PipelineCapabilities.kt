package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.util.Size

/**
 * Device capabilities for pipeline selection
 */
data class PipelineCapabilities(
    val supportsHardwareAcceleration: Boolean,
    val supportsAsyncCapture: Boolean,
    val maxBitmapSize: Size,
    val supportedConfigs: List<Bitmap.Config>,
    val requiresMainThread: Boolean = false
)
