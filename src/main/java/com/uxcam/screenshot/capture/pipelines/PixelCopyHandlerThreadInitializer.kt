package com.uxcam.screenshot.capture.pipelines

import android.os.HandlerThread

/**
 * Lazy initializer that creates and starts the pipeline's handler thread.
 */
internal object PixelCopyHandlerThreadInitializer : Function0<HandlerThread> {
    /**
     * Started before it is returned, so a Handler can use its looper immediately.
     */
    override fun invoke(): HandlerThread = HandlerThread("UXCam-PixelCopy-Pipeline").apply { start() }
}
