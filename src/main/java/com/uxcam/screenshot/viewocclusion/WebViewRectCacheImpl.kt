package com.uxcam.screenshot.viewocclusion

import android.os.SystemClock
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import java.util.concurrent.ConcurrentHashMap

/**
 * Implementation of WebViewRectCache using ConcurrentHashMap
 * Thread-safe cache for WebView rectangle snapshots
 */
class WebViewRectCacheImpl(
    private val ttlMs: Long = 1000L,
    private val maxEntries: Int = 5
) : WebViewRectCache {

    companion object {
        private const val TAG = "UXCam-WebViewCache"
    }

    /**
     * Cache entry with timestamp for TTL management
     */
    data class CachedEntry(
        val snapshot: WebViewRectSnapshot,
        val timestamp: Long = SystemClock.uptimeMillis()
    )

    // Thread-safe cache using ConcurrentHashMap
    private val cache = ConcurrentHashMap<Int, CachedEntry>()

    /**
     * Put WebView rect snapshot into cache
     * Automatically evicts the oldest entry if cache is full
     */
    override fun put(webViewId: Int, snapshot: WebViewRectSnapshot) {
        // Check if we need to evict the oldest entry
        if (cache.size >= maxEntries && !cache.containsKey(webViewId)) {
            // This evicts the entry stored earliest, not the least recently read, because get
            // never refreshes a timestamp. Replacing a key that is already present never evicts.
            val oldestKey = cache.entries.minByOrNull { it.value.timestamp }?.key
            oldestKey?.let {
                Verbose.debugD("$TAG Cache full, evicting WebView $it")
                cache.remove(it)
            }
        }
        
        /**
         * Each put builds a fresh entry, so storing the same key again restarts its TTL.
         */
        cache[webViewId] = CachedEntry(snapshot)
        Verbose.debugD("$TAG Cached snapshot for WebView $webViewId (${snapshot.rects.size} rects)")
    }

    /**
     * Get WebView rect snapshot from cache
     * Returns null if not found or expired
     */
    override fun get(webViewId: Int): WebViewRectSnapshot? {
        val entry = cache[webViewId] ?: return null
        // uptimeMillis is monotonic but stops during deep sleep, so entries do not age while the
        // device sleeps.
        val age = SystemClock.uptimeMillis() - entry.timestamp
        
        // The boundary is inclusive, and contains and cleanup use the same one. With ttlMs 1000
        // and an entry stored at 5000, a read at 6000 hits and a read at 6001 misses.
        return if (age <= ttlMs) {
            Verbose.debugD("$TAG Cache hit for WebView $webViewId (age: ${age}ms)")
            entry.snapshot
        } else {
            // Entry expired - remove it, unless another thread has stored a fresh one meanwhile
            Verbose.debugD("$TAG Cache entry for WebView $webViewId expired (age: ${age}ms, ttl: ${ttlMs}ms)")
            cache.remove(webViewId, entry)
            null
        }
    }

    /**
     * Clean up expired entries from cache
     */
    fun cleanup() {
        val currentTime = SystemClock.uptimeMillis()
        // Expired keys are collected first and then removed one by one.
        val expiredKeys = cache.entries
            .filter { (currentTime - it.value.timestamp) > ttlMs }
            .map { it.key }
        
        expiredKeys.forEach { key ->
            cache.remove(key)
            Verbose.debugD("$TAG Cleaned up expired cache entry for WebView $key")
        }
        
        if (expiredKeys.isNotEmpty()) {
            Verbose.debugD("$TAG Cleanup removed ${expiredKeys.size} expired entries")
        }
    }

    /**
     * Invalidate specific WebView cache entry
     */
    override fun invalidate(webViewId: Int) {
        cache.remove(webViewId)
        Verbose.debugD("$TAG Invalidated cache for WebView $webViewId")
    }

    /**
     * Clear all cache entries
     */
    override fun invalidateAll() {
        val size = cache.size
        cache.clear()
        Verbose.debugD("$TAG Invalidated all cache entries ($size entries)")
    }

    /**
     * Check if cache contains valid entry for WebView
     */
    fun contains(webViewId: Int): Boolean {
        // Unlike get, an expired entry is reported as absent but left in the map.
        val entry = cache[webViewId] ?: return false
        val age = SystemClock.uptimeMillis() - entry.timestamp
        return age <= ttlMs
    }

    /**
     * Get current cache size
     */
    fun size(): Int = cache.size

    /**
     * Get cache statistics for debugging
     */
    fun getStats(): CacheStats {
        val currentTime = SystemClock.uptimeMillis()
        val entries = cache.values.toList()
        
        // Every figure uses one copied list and one currentTime. An empty cache gives 0
        // everywhere. The average rect count is truncated, so counts of 2 and 3 give 2.
        return CacheStats(
            totalEntries = entries.size,
            validEntries = entries.count { (currentTime - it.timestamp) <= ttlMs },
            expiredEntries = entries.count { (currentTime - it.timestamp) > ttlMs },
            oldestAge = entries.maxOfOrNull { currentTime - it.timestamp } ?: 0L,
            newestAge = entries.minOfOrNull { currentTime - it.timestamp } ?: 0L,
            averageRectCount = entries.map { it.snapshot.rects.size }
                .takeIf { it.isNotEmpty() }
                ?.average()
                ?.toInt() ?: 0
        )
    }

    data class CacheStats(
        val totalEntries: Int,
        val validEntries: Int,
        val expiredEntries: Int,
        val oldestAge: Long,
        val newestAge: Long,
        val averageRectCount: Int
    )
}
