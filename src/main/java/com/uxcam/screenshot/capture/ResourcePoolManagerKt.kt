@file:JvmName("ResourcePoolManagerKt")

package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Funnel helper that routes bitmaps through the pool when available, otherwise disposes directly.
 */
fun Bitmap.releaseToPoolOrRecycle(callback: ((Bitmap) -> Unit)?) {
    if (isRecycled) return
    // invoke returns Unit, never null, so recycle() runs only when callback is null.
    callback?.invoke(this) ?: recycle()
}
