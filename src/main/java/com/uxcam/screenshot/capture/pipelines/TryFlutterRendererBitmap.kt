/*
 * Returns null for every surface view, giving callers no bitmap.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.SurfaceView

private suspend fun tryFlutterRendererBitmap(view: SurfaceView): Bitmap? {
    return null
}
