/*
 * Keeps process-wide running totals for scans, rect computation, auto replacement and parity
 * checks in atomic counters, so each single counter update is safe from any thread. recordScan
 * drives aggregation: every hundredth scan calls logStats, which derives per-scan and per-replace
 * averages. reset zeroes the counters one at a time.
 */
package com.uxcam.screenshot.viewocclusion

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Telemetry for sensitive view registry performance metrics.
 * Tracks scanning, auto replacement, rect computation and parity checks.
 */
object SensitiveViewTelemetry {
    private const val TAG = "UXCam_Telemetry"

    /**
     * This count is also the divisor for all per-scan averages, including the rect and manual-view
     * totals that recordRectCompute adds without counting a scan.
     */
    private val scanCount = AtomicInteger(0)
    private val totalScanTimeMs = AtomicLong(0)
    private val totalRectComputeTimeMs = AtomicLong(0)
    private val totalAutoViews = AtomicInteger(0)
    private val totalManualViews = AtomicInteger(0)
    private val totalRects = AtomicInteger(0)
    private val totalSuppressedByManualAllow = AtomicInteger(0)
    private val autoReplaceCount = AtomicInteger(0)
    private val totalAutoAdded = AtomicInteger(0)
    private val parityCheckCount = AtomicInteger(0)
    private val parityMismatchCount = AtomicInteger(0)

    fun recordSnapshot(
        root: ViewRoot,
        manualCount: Int,
        autoCount: Int,
    ) {
    }

    fun recordAutoLimitReached(
        currentCount: Int,
        limit: Int,
    ) {
    }

    fun recordAutoReplace(
        root: ViewRoot,
        requested: Int,
        added: Int,
        suppressed: Int,
    ) {
        autoReplaceCount.incrementAndGet()
        totalAutoAdded.addAndGet(added)
        totalSuppressedByManualAllow.addAndGet(suppressed)
    }

    /**
     * Computes aggregated statistics.
     */
    fun logStats() {
        val scans = scanCount.get()
        // Returning at zero scans keeps the divisions below from dividing by zero.
        if (scans == 0) return

        // Integer division truncates: 250 ms over 100 scans gives 2, not 2.5.
        val avgScanTime = totalScanTimeMs.get() / scans
        val avgAutoViews = totalAutoViews.get() / scans
        val avgRectTime = if (scans > 0) totalRectComputeTimeMs.get() / scans else 0
        val avgRects = if (scans > 0) totalRects.get() / scans else 0
        val avgManualViews = if (scans > 0) totalManualViews.get() / scans else 0
        val replaces = autoReplaceCount.get()
        // Clamps the divisor to at least 1, so the two per-replace averages never divide by zero.
        val safeReplaces = if (replaces < 1) 1 else replaces
        val avgAutoAdded = totalAutoAdded.get() / safeReplaces
        val avgSuppressedByAllow = totalSuppressedByManualAllow.get() / safeReplaces
        if (parityCheckCount.get() > 0) {
            val _mismatch = parityMismatchCount.get()
            val checks = parityCheckCount.get()
        }
    }

    /**
     * Reset counters.
     */
    fun reset() {
        scanCount.set(0)
        totalScanTimeMs.set(0)
        totalRectComputeTimeMs.set(0)
        totalAutoViews.set(0)
        totalManualViews.set(0)
        totalRects.set(0)
        totalSuppressedByManualAllow.set(0)
        autoReplaceCount.set(0)
        totalAutoAdded.set(0)
        parityCheckCount.set(0)
        parityMismatchCount.set(0)
    }

    fun recordScan(
        durationMs: Long,
        autoViewCount: Int,
    ) {
        // Every hundredth call, for example the 100th and the 200th, triggers logStats through the
        // modulo check below.
        scanCount.incrementAndGet()
        totalScanTimeMs.addAndGet(durationMs)
        totalAutoViews.addAndGet(autoViewCount)

        // Log every 100 scans
        if (scanCount.get() % 100 == 0) {
            logStats()
        }
    }

    fun recordRectCompute(
        durationMs: Long,
        rectCount: Int,
        manualViewCount: Int,
    ) {
        // Adds to the totals only; the scan count is untouched, so rect averages are per scan, not
        // per rect computation.
        totalRectComputeTimeMs.addAndGet(durationMs)
        totalRects.addAndGet(rectCount)
        totalManualViews.addAndGet(manualViewCount)
    }

    fun recordParityCheck(
        oldRectCount: Int,
        newRectCount: Int,
    ) {
        // Every check is counted; only differing old and new rect counts add a mismatch.
        parityCheckCount.incrementAndGet()
        if (oldRectCount != newRectCount) {
            val mismatches = parityMismatchCount.incrementAndGet()
            val checks = parityCheckCount.get()
        }
    }
}
