/*
 * Captures one frame of an activity into a pooled bitmap through a selected pipeline, bounded by a
 * timeout, and falls back to a size-capped legacy draw pipeline when the primary capture throws or
 * times out. Each capture builds a fresh occlusion snapshot provider and runs inside the
 * cross-platform bridge, which also yields occlusion rects to merge into the frame. A successful
 * frame may then go through occlusion processing. Each bitmap is paired with the pool return
 * callback read right after it is acquired, and that pair travels in a CaptureOutcome so that
 * whichever bitmap is finally used is released or handed to the frame.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyCapturePipeline
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Main orchestrator for frame capture.
 * Coordinates pipeline selection, bitmap resource pooling, fallback capture and occlusion processing.
 */
class FrameCaptureOrchestrator(
    private val deviceCapabilities: FrameCaptureDeviceCapabilities,
    private val pipelineSelector: CapturePipelineSelector,
    private val resourceManager: ResourcePoolManager,
    val telemetry: FrameCaptureTelemetry,
    val config: OrchestratorConfig = OrchestratorConfig(),
    private val occlusionProcessor: OcclusionProcessor? = null,
    private val sensitiveViewScanner: SensitiveViewScanner? = null,
    private val sensitiveViewRegistry: SensitiveViewRegistry? = null,
    private val occlusionDecisionRepository: OcclusionDecisionRepository? = null,
    private val webViewOcclusionScanner: WebViewOcclusionScanner? = null
) {

    companion object {
        private const val TAG = "FrameCaptureOrch"
    }

    /**
     * Holds the optional occlusion collaborators; a new provider is created from them on every
     * capture rather than cached.
     */
    private val snapshotProviderFactory = SnapshotProviderFactory(
        occlusionProcessor = occlusionProcessor,
        sensitiveViewScanner = sensitiveViewScanner,
        sensitiveViewRegistry = sensitiveViewRegistry,
        occlusionDecisionRepository = occlusionDecisionRepository,
        webViewOcclusionScanner = webViewOcclusionScanner
    )

    /**
     * The delegate is looked up through the lambda each time the bridge asks for it, instead of
     * being captured once when the orchestrator is built.
     */
    private val crossPlatformBridge =
        CrossPlatformOcclusionBridge { ScreenshotModule.instance.flutterDelegate }

    /**
     * Never removes a provider already on the request: a null provider leaves it unchanged, and
     * the same instance is kept without copying the request.
     */
    internal fun attachSnapshotProvider(
        request: FrameCaptureRequest,
        provider: OcclusionSnapshotProvider?
    ): FrameCaptureRequest {
        if (provider == null) return request
        if (request.occlusionSnapshotProvider === provider) return request
        return request.copy(occlusionSnapshotProvider = provider)
    }

    /**
     * Creates the occlusion snapshot provider for the current occlusion setting.
     */
    private fun buildSnapshotProvider(): OcclusionSnapshotProvider? =
        snapshotProviderFactory.create(config.enableOcclusionProcessing)

    private fun createFallbackPipeline(): FrameCapturePipeline = LegacyDrawCapturePipeline(telemetry)

    /**
     * Every pipeline type other than PixelCopy, including unknown ones, is reported as
     * LEGACY_DRAW.
     */
    internal fun determineCaptureMethod(pipeline: FrameCapturePipeline): CaptureMethod {
        return when (pipeline) {
            is PixelCopyCapturePipeline -> CaptureMethod.PIXEL_COPY
            is LegacyDrawCapturePipeline -> CaptureMethod.LEGACY_DRAW
            else -> CaptureMethod.LEGACY_DRAW
        }
    }

    /**
     * Only non-positive dimensions are replaced, each on its own; for example, a 0 x 800 request
     * on a 1080 x 2400 display becomes 1080 x 800.
     */
    private fun enrichRequest(request: FrameCaptureRequest): FrameCaptureRequest {
        val requirements = request.requirements
        if (requirements.width <= 0 || requirements.height <= 0) {
            val displayMetrics = request.activity.resources.displayMetrics
            val safeWidth = if (requirements.width > 0) requirements.width else displayMetrics.widthPixels
            val safeHeight = if (requirements.height > 0) requirements.height else displayMetrics.heightPixels
            return request.copy(
                requirements = requirements.copy(width = safeWidth, height = safeHeight)
            )
        }
        return request
    }

    /**
     * Carries the bitmap and its return callback so the caller can release whichever bitmap ended
     * up being used, and carries the request with the provider attached so occlusion processing
     * sees the same request the pipeline saw.
     */
    data class CaptureOutcome(
        val result: Result<CapturedFrame>,
        val bitmap: Bitmap,
        val returnCallback: ((Bitmap) -> Unit)?,
        val method: CaptureMethod,
        val request: FrameCaptureRequest
    )

    /**
     * Fallback capture mechanism — acquires a new bitmap for the fallback pipeline.
     */
    internal suspend fun tryFallbackCapture(
        request: FrameCaptureRequest,
        originalBitmap: Bitmap,
        originalReturnCallback: ((Bitmap) -> Unit)?,
        originalError: Exception,
        originalPipeline: FrameCapturePipeline,
        snapshotProvider: OcclusionSnapshotProvider?
    ): CaptureOutcome {
        /**
         * With fallback disabled, the original bitmap is still held in the outcome, so the caller
         * releases it on the failure path.
         */
        if (!config.enableFallback) {
            return CaptureOutcome(Result.failure(originalError), originalBitmap, originalReturnCallback, determineCaptureMethod(originalPipeline), request)
        }

        // Return the primary pipeline's resources before acquiring the fallback's.
        val fallbackRequest = request.copy(
            requirements = request.requirements.copy(
                width = min(request.requirements.width, config.fallbackMaxWidth),
                height = min(request.requirements.height, config.fallbackMaxHeight)
            )
        )
        /**
         * The fallback size is capped per axis; for example, a 1440 x 3040 request with caps of
         * 720 and 1280 becomes 720 x 1280. The original bitmap has to be released here because the
         * outcome returned from now on no longer refers to it.
         */
        releaseToPoolOrRecycle(originalBitmap, originalReturnCallback)
        val fallbackBitmap: Bitmap
        try {
            fallbackBitmap = resourceManager.acquireBitmap(fallbackRequest.requirements)
        } catch (acquireError: Exception) {
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, acquireError, recoveredWithFallback = true)
            // A 100 x 100 placeholder fills the outcome's non-null bitmap slot. It has no return
            // callback because it did not come from the pool.
            val placeholderBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            return CaptureOutcome(Result.failure(CaptureFailedException("Failed to acquire fallback resources", originalError, acquireError)), placeholderBitmap, null, determineCaptureMethod(originalPipeline), request)
        }
        /**
         * Read right after acquiring, so the callback belongs to the fallback bitmap.
         */
        val fallbackReturnCallback: ((Bitmap) -> Unit)? = resourceManager.returnCallback

        val fallbackPipeline = createFallbackPipeline()
        telemetry.recordFallback(
            originalMethod = determineCaptureMethod(originalPipeline),
            fallbackMethod = CaptureMethod.LEGACY_DRAW,
            reason = "Primary capture failed: ${originalError.message}"
        )

        val fallbackRequestWithProvider = attachSnapshotProvider(fallbackRequest, snapshotProvider)

        return try {
            // A failure Result returned by the fallback pipeline passes through unchanged. A
            // thrown error or a timeout (TimeoutCancellationException is an Exception) becomes a
            // combined failure that keeps both causes.
            withTimeout(config.fallbackTimeoutMs) {
                val result = fallbackPipeline.executeCapture(fallbackRequestWithProvider, fallbackBitmap)
                CaptureOutcome(result, fallbackBitmap, fallbackReturnCallback, CaptureMethod.LEGACY_DRAW, fallbackRequestWithProvider)
            }
        } catch (fallbackError: Exception) {
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, fallbackError, recoveredWithFallback = true)
            CaptureOutcome(Result.failure(CaptureFailedException("Both primary and fallback capture failed", originalError, fallbackError)), fallbackBitmap, fallbackReturnCallback, CaptureMethod.LEGACY_DRAW, fallbackRequestWithProvider)
        }
    }

    /**
     * Main capture method
     */
    suspend fun captureFrame(request: FrameCaptureRequest): Result<CapturedFrame> = withContext(Dispatchers.Default) {
        // The whole method runs on Dispatchers.Default. The timer is stopped on both the normal
        // path and the outer error path.
        val captureTimer = telemetry.startCaptureTimer()

        try {
            val enrichedRequest = enrichRequest(request)
            val pipeline = pipelineSelector.selectOptimalPipeline(enrichedRequest)
            val bitmap = resourceManager.acquireBitmap(enrichedRequest.requirements)
            val returnCallback = resourceManager.returnCallback

            // Build snapshot provider and capture through the cross-platform bridge,
            // which also returns the cross-platform occlusion rects.
            val snapshotProvider = buildSnapshotProvider()
            // The block's outcome comes back paired with the bridge's occlusion rects. The
            // fallback path also runs inside this block.
            val (captureOutcome, crossPlatformOcclusionRects) = crossPlatformBridge.prepareAndCapture {
                try {
                    withTimeout(config.captureTimeoutMs) {
                        val requestWithProvider = attachSnapshotProvider(enrichedRequest, snapshotProvider)
                        val result = pipeline.executeCapture(requestWithProvider, bitmap)
                        CaptureOutcome(result, bitmap, returnCallback, determineCaptureMethod(pipeline), requestWithProvider)
                    }
                } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                    val timeoutException =
                        CaptureTimeoutException("Capture timed out after ${config.captureTimeoutMs}ms")
                    val captureMethod = determineCaptureMethod(pipeline)
                    telemetry.recordCaptureFailure(captureMethod, timeoutException, recoveredWithFallback = false)
                    // The primary bitmap and its callback are passed along, and tryFallbackCapture
                    // releases them when fallback is enabled.
                    tryFallbackCapture(enrichedRequest, bitmap, returnCallback, e, pipeline, snapshotProvider)
                } catch (e: Exception) {
                    val captureMethod = determineCaptureMethod(pipeline)
                    telemetry.recordCaptureFailure(captureMethod, e, recoveredWithFallback = false)
                    tryFallbackCapture(enrichedRequest, bitmap, returnCallback, e, pipeline, snapshotProvider)
                }
            }

            val latency = captureTimer.stop()
            telemetry.recordCaptureLatency(latency, captureOutcome.method)

            val result = captureOutcome.result
            // Releases whichever bitmap the outcome holds, whether primary, fallback or
            // placeholder, before reporting the failure.
            if (result.isFailure) {
                releaseToPoolOrRecycle(captureOutcome.bitmap, captureOutcome.returnCallback)
                return@withContext Result.failure(result.exceptionOrNull() ?: Exception("Unknown capture failure"))
            }

            // Rects from the bridge take priority; if the bridge returned none, the frame keeps
            // its own rects. Attaching the return callback lets the frame's release send the
            // bitmap back to the pool.
            val capturedFrame = result.getOrThrow().copy(
                crossPlatformOcclusionRects = crossPlatformOcclusionRects.ifEmpty { result.getOrThrow().crossPlatformOcclusionRects },
                returnCallback = captureOutcome.returnCallback
            )

            // Apply occlusion processing if available and enabled
            if (occlusionProcessor != null && config.enableOcclusionProcessing) {
                try {
                    val occludedFrame = occlusionProcessor.processOcclusions(capturedFrame, captureOutcome.request)
                    // If occlusion produced a new bitmap, capturedFrame is a duplicate — release it
                    if (occludedFrame.bitmap !== capturedFrame.bitmap) {
                        capturedFrame.release()
                        // The new bitmap was not taken from the pool, so the pool's return
                        // callback is dropped from the returned frame.
                        Result.success(occludedFrame.copy(returnCallback = null))
                    } else {
                        Result.success(occludedFrame)
                    }
                } catch (e: Exception) {
                    // The failure is recorded under the method that actually produced the frame,
                    // which can be the fallback's.
                    telemetry.recordCaptureFailure(captureOutcome.method, e, recoveredWithFallback = false)
                    // Never hand out a frame whose sensitive regions could not be masked
                    capturedFrame.release()
                    Result.failure(e)
                }
            } else {
                Result.success(capturedFrame)
            }

        } catch (e: Exception) {
            captureTimer.stop()
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, e, recoveredWithFallback = true)

            // Final fallback - return error result
            Result.failure(e)
        }
    }

    /**
     * Get current device capabilities
     */
    fun getDeviceCapabilities(): CaptureCapabilityProfile {
        // Delegates to the capabilities object and returns a fresh assessment on every call.
        return deviceCapabilities.assessCaptureCapabilities()
    }

    /**
     * Get pipeline recommendations for optimization
     */
    fun getRecommendations(request: FrameCaptureRequest): PipelineRecommendations {
        // Takes the request as given: enrichRequest is not applied, so non-positive dimensions
        // reach the selector unchanged.
        return pipelineSelector.getPipelineRecommendations(request)
    }

    /**
     * Get resource pool statistics
     */
    fun getResourcePoolStats(): PoolStats {
        // Delegates to the resource manager, so the figures reflect the pool at the time of the
        // call.
        return resourceManager.getPoolStats()
    }

}
