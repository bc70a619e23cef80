package com.uxcam.screenshot.capture

import android.content.Context
import android.graphics.Bitmap

/**
 * Resource pool manager for frame capture.
 *
 * All bitmap allocation, telemetry, and memory-pressure hooks are centralized here.
 * Consumers should release via [returnCallback], which delegates to the wrapped [BitmapPool].
 *
 * The wrapped [BitmapPool] is registered for component callbacks on the application context,
 * when one is given, and unregistered in [release].
 *
 * @param maxBytes Maximum memory allocation for the pool in bytes
 * @param telemetry Telemetry collector for pool metrics
 * @param context Optional context for registering component callbacks
 */
class ResourcePoolManager(
    maxBytes: Long,
    private val telemetry: FrameCaptureTelemetry,
    context: Context? = null
) {
    companion object {
        /** Maximum frames kept in the pool, passed to [BitmapPool] */
        private const val MAX_POOL_FRAMES = 3

        /** Minimum pool size in frames */
        private const val MIN_POOL_FRAMES = 2
    }

    private val bitmapPool = BitmapPool(maxBytes, telemetry, MAX_POOL_FRAMES)
    /**
     * Only the application context is kept, so an Activity passed in is not retained, and
     * release() unregisters from the same object that init registered on.
     */
    private val appContext = context?.applicationContext
    /**
     * Never null here; the nullable type matches releaseToPoolOrRecycle, which recycles directly
     * only when it is given null.
     */
    val returnCallback: ((Bitmap) -> Unit)? = { bitmap -> bitmapPool.release(bitmap) }

    init {
        appContext?.registerComponentCallbacks(bitmapPool)
    }

    /**
     * Acquire a bitmap for capture.
     *
     * @param requirements Resource requirements (dimensions, format)
     * @return Allocated bitmap
     */
    suspend fun acquireBitmap(requirements: ResourceRequirements): Any {
        return bitmapPool.acquire(
            width = requirements.width,
            height = requirements.height,
            config = requirements.config
        )
    }

    fun getPoolStats(): PoolStats = bitmapPool.getStats()

    /**
     * Release pool resources.
     */
    fun release() {
        // Unregister before clearing, so the pool is no longer attached to the application context
        // once release() returns.
        appContext?.unregisterComponentCallbacks(bitmapPool)
        bitmapPool.clearPool()
    }
}
