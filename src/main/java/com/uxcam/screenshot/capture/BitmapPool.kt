/*
 * Keeps a lock-guarded, least-recently-used cache of bitmaps keyed by width, height and config, so
 * capture code can reuse frames instead of allocating new ones. Callers take a bitmap with
 * acquire, which hands back a cleared pooled bitmap or allocates a fresh one. They return it with
 * release, which stores or recycles it within a frame-count and byte budget. That budget shrinks
 * to maxFrameCount screen-sized frames once a size is known. System memory callbacks trim or empty
 * the pool and set a pressure flag, and while it is set each acquire trims the pool to one entry.
 */
package com.uxcam.screenshot.capture

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

internal class BitmapPool(
    private val maxBytes: Long,
    private val telemetry: FrameCaptureTelemetry,
    private val maxFrameCount: Int
) : ComponentCallbacks2 {
    private val lock = ReentrantLock()

    // Access-ordered, so the first entry is the least recently used one
    private val pool = LinkedHashMap<String, Bitmap>(0, 0.75f, true)
    private var hits = 0
    private var misses = 0
    /**
     * This is the sum of allocationByteCount over pooled bitmaps only; a bitmap handed out by
     * acquire is subtracted.
     */
    private var currentBytes = 0L
    private var lastKnownScreenDimensions: Pair<Int, Int>? = null
    /**
     * It is set by onLowMemory and by severe trim levels, and cleared only by onTrimMemory at a
     * moderate running level or an unlisted level.
     */
    private var isUnderMemoryPressure = false

    /**
     * There is one slot per key, so a second released bitmap with the same size and config
     * replaces the first in the map.
     */
    private fun createKey(width: Int, height: Int, config: Bitmap.Config): String =
        "$width:$height:$config"

    /**
     * This assumes four bytes per pixel: with a 1080x1920 screen and maxFrameCount 3, the figure
     * is 8,294,400 × 3 = 24,883,200 bytes, used only if below maxBytes. Before any acquire, the
     * cap is plain maxBytes.
     */
    private fun calculateEffectiveMaxBytes(): Long {
        return lastKnownScreenDimensions?.let { (width, height) ->
            val frameSize = (width * height * 4).toLong()
            (frameSize * maxFrameCount).coerceAtMost(maxBytes)
        } ?: maxBytes
    }

    /**
     * Removes the biggest half of the entries, rounded down, so a pool of one bitmap loses
     * nothing. The sort works on a copied list, so removing from the map inside the loop is
     * allowed.
     */
    private fun evictLargestBitmaps() {
        pool.entries.sortedByDescending { it.value.allocationByteCount }
            .take(pool.size / 2)
            .forEach { (key, bitmap) ->
                pool.remove(key)
                if (!bitmap.isRecycled) {
                    currentBytes -= bitmap.allocationByteCount
                    bitmap.recycle()
                }
            }
    }

    /**
     * Frees every pooled bitmap and resets the byte count; every caller already holds the lock.
     */
    private fun clearPoolInternal() {
        pool.values.forEach { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        pool.clear()
        currentBytes = 0L
    }

    internal fun clearPool() = lock.withLock {
        clearPoolInternal()
    }

    /**
     * Changes under 10% on both sides are ignored: 1080x1920 to 1080x2000 differs by about 4% and
     * is skipped, while a rotation to 1920x1080 differs by about 78% and is stored.
     */
    @Suppress("MagicNumber")
    private fun updateScreenDimensions(width: Int, height: Int) {
        val previous = lastKnownScreenDimensions
        if (previous != null) {
            val (prevWidth, prevHeight) = previous
            val widthDiff = abs(width - prevWidth).toFloat() / prevWidth
            val heightDiff = abs(height - prevHeight).toFloat() / prevHeight
            if (widthDiff < 0.1f && heightDiff < 0.1f) {
                return
            }
        }

        lastKnownScreenDimensions = Pair(width, height)

        // After a real size change, any pooled bitmap not exactly matching the new size is
        // recycled. The removeIf pass then drops those entries from the map.
        pool.values.forEach { bitmap ->
            if (!bitmap.isRecycled && (bitmap.width != width || bitmap.height != height)) {
                currentBytes -= bitmap.allocationByteCount
                bitmap.recycle()
            }
        }
        pool.entries.removeIf { it.value.isRecycled }
    }

    private fun trimPoolForMemoryPressure() {
        trimPoolToSize(targetSize = 1)
    }

    /**
     * Drops entries from the least recently used end until at most targetSize remain.
     */
    private fun trimPoolToSize(targetSize: Int) {
        while (pool.size > targetSize && pool.isNotEmpty()) {
            val (key, _) = pool.entries.first()
            pool.remove(key)?.let { bitmap ->
                if (!bitmap.isRecycled) {
                    currentBytes -= bitmap.allocationByteCount
                    bitmap.recycle()
                }
            }
        }
    }

    fun acquire(
        width: Int,
        height: Int,
        config: Bitmap.Config = Bitmap.Config.ARGB_8888
    ): Bitmap {
        return lock.withLock {
            // Every request also updates the remembered screen size, so a differently sized
            // request can purge pooled bitmaps of other sizes.
            updateScreenDimensions(width, height)

            if (isUnderMemoryPressure) {
                trimPoolForMemoryPressure()
            }

            val key = createKey(width, height, config)
            // Removing the entry hands ownership to the caller, which is why a hit subtracts its
            // bytes from currentBytes.
            val existing = pool.remove(key)

            if (existing != null && !existing.isRecycled &&
                existing.width == width &&
                existing.height == height &&
                existing.config == config
            ) {
                hits++
                currentBytes -= existing.allocationByteCount
                telemetry.recordResourcePoolStats(hits, misses, pool.size)
                // Old pixels are cleared so the caller draws on a fully transparent bitmap.
                existing.eraseColor(Color.TRANSPARENT)
                return existing
            }

            // A pooled bitmap under this key that fails the checks is recycled rather than reused.
            if (existing != null && !existing.isRecycled) {
                currentBytes -= existing.allocationByteCount
                existing.recycle()
            }

            misses++
            telemetry.recordResourcePoolStats(hits, misses, pool.size)

            // On OutOfMemoryError the pool is halved and the allocation retried. If that also
            // fails, the pool is emptied and a half-size bitmap of at least 100 pixels per side is
            // returned; for example, 1080x1920 becomes 540x960, so the caller may get a smaller
            // bitmap than it asked for. A third failure propagates.
            return try {
                createBitmap(width, height, config)
            } catch (e: OutOfMemoryError) {
                evictLargestBitmaps()
                try {
                    createBitmap(width, height, config)
                } catch (e2: OutOfMemoryError) {
                    clearPoolInternal()
                    System.gc()
                    createBitmap(maxOf(width / 2, 100), maxOf(height / 2, 100), config)
                }
            }
        }
    }

    /**
     * After this call the caller must not use the bitmap, since it is either pooled for reuse or
     * recycled.
     */
    fun release(bitmap: Bitmap) {
        lock.withLock {
            if (bitmap.isRecycled) {
                return
            }

            val key = createKey(bitmap.width, bitmap.height, bitmap.config)
            val bitmapSize = bitmap.allocationByteCount.toLong()
            val effectiveMaxBytes = calculateEffectiveMaxBytes()

            // First evicts least recently used entries until one more fits under maxFrameCount.
            while (pool.size >= maxFrameCount && pool.isNotEmpty()) {
                val (oldestKey, _) = pool.entries.first()
                pool.remove(oldestKey)?.let { oldBitmap ->
                    if (!oldBitmap.isRecycled) {
                        currentBytes -= oldBitmap.allocationByteCount
                        oldBitmap.recycle()
                    }
                }
            }

            // Then evicts more entries until the new bitmap fits the byte budget.
            while (currentBytes + bitmapSize > effectiveMaxBytes && pool.isNotEmpty()) {
                val (oldestKey, _) = pool.entries.first()
                pool.remove(oldestKey)?.let { oldBitmap ->
                    if (!oldBitmap.isRecycled) {
                        currentBytes -= oldBitmap.allocationByteCount
                        oldBitmap.recycle()
                    }
                }
            }

            // A bitmap larger than the whole budget is recycled instead of pooled, as is any
            // bitmap when maxFrameCount is zero or less.
            if (currentBytes + bitmapSize <= effectiveMaxBytes && pool.size < maxFrameCount) {
                pool.put(key, bitmap)?.let { currentBytes -= it.allocationByteCount }
                currentBytes += bitmapSize
            } else {
                bitmap.recycle()
            }

            telemetry.recordResourcePoolStats(hits, misses, pool.size)
        }
    }

    val stats: PoolStats
        get() = lock.withLock {
            // hitRatio is 0 before any acquire; for example, 3 hits and 1 miss give 0.75.
            val total = hits + misses
            PoolStats(
                totalPoolSize = pool.size,
                totalBytecount = currentBytes,
                maxBytes = calculateEffectiveMaxBytes(),
                hits = hits,
                misses = misses,
                hitRatio = if (total > 0) hits.toFloat() / total else 0f
            )
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        /*
         * No necessary changes, implemented to override interface method
         * */
    }

    override fun onLowMemory() {
        lock.withLock {
            isUnderMemoryPressure = true
            // Usage is reported in whole megabytes, truncated, and recorded before the pool is
            // emptied.
            val maxMB = maxBytes / (1024 * 1024)
            telemetry.recordMemoryUsage(currentBytes / (1024 * 1024), maxMB)
            clearPoolInternal()
        }
    }

    override fun onTrimMemory(level: Int) {
        lock.withLock {
            // Moderate running pressure keeps one bitmap and clears the flag, while low or
            // critical running pressure keeps one and sets it. Hidden, background and severe
            // levels empty the pool and set the flag, and other levels only clear it.
            isUnderMemoryPressure = when (level) {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                    trimPoolToSize(targetSize = 1)
                    false
                }

                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                    trimPoolForMemoryPressure()
                    true
                }

                ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
                ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                    clearPoolInternal()
                    true
                }

                else -> false
            }

            // Usage is recorded after trimming, so it reflects what remains pooled.
            val maxMB = maxBytes / (1024 * 1024)
            telemetry.recordMemoryUsage(currentBytes / (1024 * 1024), maxMB)
        }
    }
}
