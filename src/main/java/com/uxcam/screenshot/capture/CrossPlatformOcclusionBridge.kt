package com.uxcam.screenshot.capture

import android.graphics.Rect
import com.uxcam.screenshot.screenshotTaker.CrossPlatformDelegate
import com.uxcam.screenshot.screenshotTaker.OcclusionReadyCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bridges SDK capture with cross-platform plugin rect fetching.
 *
 * A single [prepareAndCapture] call acquires a [Mutex], runs the capture callback,
 * and fetches occlusion rects from the registered listener, all under the same lock hold.
 */
internal class CrossPlatformOcclusionBridge(
    private val delegateProvider: () -> CrossPlatformDelegate?,
    private val timeoutMs: Long = 750L,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    /**
     * One lock per bridge, so one caller's capture and rect fetch can't interleave with another
     * caller's.
     */
    private val mutex = Mutex()

    /**
     * Runs [captureCallback] and fetches plugin occlusion rects atomically under a [Mutex].
     *
     * @param captureCallback The capture operation to execute. Result is paired with the
     *   plugin rects fetched in the same window.
     * @return A [Pair] of (captureResult, crossPlatformRects).
     *   [crossPlatformRects] is empty if there is no delegate or listener, the timeout
     *   expires, the request fails, or the plugin returns nothing.
     */
    suspend fun <T> prepareAndCapture(captureCallback: suspend () -> T): Pair<T, List<Rect>> {
        // Looked up on every call, so a delegate registered or cleared later applies to the next
        // capture.
        val delegate = delegateProvider()
        val listener = delegate?.listener

        // Fast path: no plugin registered, so the mutex is skipped.
        if (delegate == null || listener == null) {
            return captureCallback() to emptyList()
        }

        return mutex.withLock {
            val captureResult = captureCallback()

            // The listener is always asked on the main dispatcher; immediate skips a re-dispatch
            // when already on main.
            val rects = withContext(mainDispatcher) {
                // On timeout the rects fall back to empty while the capture result is kept; the
                // lock stays held for up to timeoutMs.
                withTimeoutOrNull(timeoutMs) {
                    // Suspends until the plugin invokes the callback or the coroutine is cancelled.
                    suspendCancellableCoroutine<List<Rect>> { continuation ->
                        val callback = object : OcclusionReadyCallback {
                            override fun onRectsReady(rects: List<Rect>) {
                                // Ignores a late or repeated callback, since resuming a
                                // continuation twice would throw.
                                if (continuation.isActive) {
                                    continuation.resume(rects)
                                }
                            }
                        }
                        try {
                            listener.requestOcclusionRects(callback)
                        } catch (_: Throwable) {
                            if (continuation.isActive) {
                                continuation.resume(emptyList())
                            }
                        }
                    }
                } ?: emptyList()
            }

            captureResult to rects
        }
    }
}
