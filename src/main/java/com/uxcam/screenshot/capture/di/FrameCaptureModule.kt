/*
 * Lazily builds, caches and wires together the frame capture pipeline components behind one
 * process-wide instance. Each getter builds its component on the first call and returns the cached
 * one after that, and a component pulls in the others it needs: getAdapter builds the
 * orchestrator, which builds capabilities, the selector, the resource manager, the occlusion
 * processor and the WebView scanner. getPipelineSelector and getOrchestrator each copy and store
 * the shared OrchestratorConfig with their own flags, so the config each one receives depends on
 * which of them runs first. invalidateCache releases and drops every cached component except
 * telemetry. Only getInstance takes a lock; the getters do not.
 */
package com.uxcam.screenshot.capture.di

import android.app.ActivityManager
import android.content.Context

import com.uxcam.screenshot.capture.CapturePipelineSelector
import com.uxcam.screenshot.capture.FrameCaptureAdapter
import com.uxcam.screenshot.capture.FrameCaptureDeviceCapabilities
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags
import com.uxcam.screenshot.capture.FrameCaptureOrchestrator
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.OcclusionConfig
import com.uxcam.screenshot.capture.OcclusionPreferenceProvider
import com.uxcam.screenshot.capture.OcclusionProcessor
import com.uxcam.screenshot.capture.OcclusionProcessorFactory
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.ResourcePoolManager
import com.uxcam.screenshot.capture.SnapshotProviderFactory
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import com.uxcam.screenshot.viewocclusion.WebViewRectCacheImpl

import kotlin.math.min

/**
 * Dependency injection module for the Frame Capture Pipeline
 * Provides singleton instances of all pipeline components
 */
class FrameCaptureModule private constructor() {

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it on
         * the unlocked fast path of getInstance.
         */
        @Volatile
        private var instance: FrameCaptureModule? = null

        /**
         * Double-checked: the field is read again inside synchronized, so two threads racing on
         * the first call still create a single module.
         */
        fun getInstance(): FrameCaptureModule {
            return instance ?: synchronized(this) {
                instance ?: FrameCaptureModule().also { instance = it }
            }
        }

        /**
         * Reset module instance
         */
        fun resetInstance() {
            // Cached components are released before the reference is dropped, so the next
            // getInstance starts with empty caches and a new telemetry object.
            instance?.invalidateCache()
            instance = null
        }
    }

    // Core components
    private var deviceCapabilities: FrameCaptureDeviceCapabilities? = null
    /**
     * Each nullable field stays null until its getter first runs, and invalidateCache sets it back
     * to null.
     */
    private var pipelineSelector: CapturePipelineSelector? = null
    private var resourceManager: ResourcePoolManager? = null
    private var orchestrator: FrameCaptureOrchestrator? = null
    private var adapter: FrameCaptureAdapter? = null
    private var _occlusionProcessor: OcclusionProcessor? = null
    /**
     * Shared by getPipelineSelector and getOrchestrator, and each of them replaces it with an
     * updated copy.
     */
    private var orchestratorConfig: OrchestratorConfig? = null
    private var _telemetry: FrameCaptureTelemetry? = null
    private var _webViewOcclusionScanner: WebViewOcclusionScanner? = null
    private var webViewRectCache: WebViewRectCacheImpl? = null

    /**
     * Helper to calculate optimal pool size: three ARGB_8888 screen buffers,
     * capped at 100 MB and at 1/20 of the available memory
     */
    private fun calculateOptimalPoolSize(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        val displayMetrics = context.resources.displayMetrics
        // Example: a 1080x2400 screen gives 2,592,000 pixels, times 4 bytes is 10,368,000 bytes,
        // and times 3 buffers is 31,104,000 bytes.
        val screenPixels = displayMetrics.widthPixels * displayMetrics.heightPixels
        val bitmapSize = screenPixels * 4
        val maxTripleBuffers = bitmapSize.toLong() * 3

        // Example: with 3000 MB free, 3000 / 20 = 150 is capped to 100 MB (104,857,600 bytes), so
        // 31,104,000 wins. With 400 MB free the cap is 20 MB. Below 20 MB free the cap becomes 0,
        // and so does the pool size.
        val availableMemoryMB = memInfo.availMem / (1024 * 1024)
        val reasonabilityLimit = min(100L, availableMemoryMB / 20)
        val baseReasonabilityLimit = reasonabilityLimit * 1024L * 1024L

        return min(maxTripleBuffers, baseReasonabilityLimit)
    }

    /**
     * Get or create device capabilities detector
     */
    fun getDeviceCapabilities(context: Context): FrameCaptureDeviceCapabilities {
        if (deviceCapabilities == null) {
            // Only the application context is kept, so the cached object holds no reference to the
            // caller's Activity.
            val appContext = context.applicationContext
            val telemetry = getTelemetry()
            deviceCapabilities = FrameCaptureDeviceCapabilities(appContext, telemetry)
        }
        return deviceCapabilities!!
    }

    /**
     * Get or create pipeline selector
     */
    fun getPipelineSelector(context: Context): CapturePipelineSelector {
        if (pipelineSelector == null) {
            // Create config with automatic pipeline selection enabled
            val baseConfig = orchestratorConfig ?: run {
                val defaultConfig = OrchestratorConfig()
                orchestratorConfig = defaultConfig
                defaultConfig
            }

            // Update config to enable selector; scroll delta compensation follows the feature flag
            val updatedConfig = baseConfig.copy(
                enableAutomaticPipelineSelection = true,
                enableScrollDeltaCompensation = FrameCaptureFeatureFlags.isEnabled(
                    FrameCaptureFeatureFlags.SCROLL_DELTA_COMPENSATION,
                ),
            )
            orchestratorConfig = updatedConfig

            pipelineSelector = CapturePipelineSelector(
                getDeviceCapabilities(context),
                getTelemetry(),
                updatedConfig,
            )
        }
        return pipelineSelector!!
    }

    /**
     * Get or create resource pool manager
     */
    fun getResourceManager(context: Context): ResourcePoolManager {
        if (resourceManager == null) {
            val poolSize = calculateOptimalPoolSize(context)

            resourceManager = ResourcePoolManager(
                poolSize,
                getTelemetry(),
                context,
            )
        }
        // If the field is somehow null here, a new pool of size zero is returned and is not
        // cached.
        return resourceManager ?: ResourcePoolManager(0L, getTelemetry(), context)
    }

    /**
     * Get or create frame capture orchestrator
     */
    fun getOrchestrator(context: Context): FrameCaptureOrchestrator {
        if (orchestrator == null) {
            // Create updated config with pipeline selection, lazy pool allocation and the optimal pool size
            val baseConfig = orchestratorConfig ?: run {
                val defaultConfig = OrchestratorConfig()
                orchestratorConfig = defaultConfig
                defaultConfig
            }

            // This is computed again rather than read from the resource manager. Available memory
            // is read on each call, so it can differ from the size the pool got.
            val poolSize = calculateOptimalPoolSize(context)
            val updatedConfig = baseConfig.copy(
                enableAutomaticPipelineSelection = true,
                enableLazyPoolAllocation = true,
                targetPoolSizeBytes = poolSize,
            )

            // Store the updated config for other components
            orchestratorConfig = updatedConfig

            // Get ScreenshotModule for occlusion detection
            val screenshotModule = ScreenshotModule.getInstance()

            // Named arguments are evaluated in the order written, so capabilities are built before
            // the selector that depends on them.
            orchestrator = FrameCaptureOrchestrator(
                deviceCapabilities = getDeviceCapabilities(context),
                pipelineSelector = getPipelineSelector(context),
                resourceManager = getResourceManager(context),
                telemetry = getTelemetry(),
                config = updatedConfig,
                occlusionProcessor = getOcclusionProcessor(),
                sensitiveViewScanner = screenshotModule.sensitiveViewScanner,
                sensitiveViewRegistry = screenshotModule.sensitiveViewRegistry,
                occlusionDecisionRepository = screenshotModule.occlusionDecisionRepository,
                webViewOcclusionScanner = getWebViewOcclusionScanner(),
            )
        }
        return orchestrator!!
    }

    /**
     * Get or create frame capture adapter
     */
    fun getAdapter(context: Context): FrameCaptureAdapter {
        if (adapter == null) {
            // Get ScreenshotModule for occlusion components
            val screenshotModule = ScreenshotModule.getInstance()

            // Create snapshot provider factory with occlusion components
            val snapshotProviderFactory = SnapshotProviderFactory(
                occlusionProcessor = getOcclusionProcessor(),
                sensitiveViewScanner = screenshotModule.sensitiveViewScanner,
                sensitiveViewRegistry = screenshotModule.sensitiveViewRegistry,
                occlusionDecisionRepository = screenshotModule.occlusionDecisionRepository,
                webViewOcclusionScanner = getWebViewOcclusionScanner(),
            )

            // Create occlusion preference provider with proper dependencies
            val preferenceProvider = OcclusionPreferenceProvider.create(
                repository = screenshotModule.occlusionDecisionRepository,
                screenshotStateHolder = screenshotModule.screenshotStateHolder,
            )

            // If the orchestrator does not exist yet, it is built here through getOrchestrator.
            adapter = FrameCaptureAdapter(
                getOrchestrator(context),
                preferenceProvider,
                snapshotProviderFactory,
            )
        }
        return adapter!!
    }

    /**
     * Invalidate cached capabilities and configurations
     */
    fun invalidateCache() {
        // Capabilities, selector, adapter and rect cache are released before the references are
        // dropped. The resource manager and orchestrator are only dropped, and _telemetry is kept.
        deviceCapabilities?.invalidateCache()
        pipelineSelector?.release()
        adapter?.release()

        webViewRectCache?.invalidateAll()

        deviceCapabilities = null
        pipelineSelector = null
        resourceManager = null
        orchestrator = null
        adapter = null
        _occlusionProcessor = null
        orchestratorConfig = null
        _webViewOcclusionScanner = null
        webViewRectCache = null
    }

    /**
     * Get or create occlusion processor for sensitive content handling
     */
    fun getOcclusionProcessor(): OcclusionProcessor {
        if (_occlusionProcessor == null) {
            // The occlusion config is read from feature flags once, when the processor is built.
            val config = OcclusionConfig.fromFeatureFlags()
            _occlusionProcessor = OcclusionProcessorFactory.create(getTelemetry(), config)
        }
        return _occlusionProcessor!!
    }

    /**
     * Get or create telemetry handler for diagnostics
     */
    fun getTelemetry(): FrameCaptureTelemetry {
        if (_telemetry == null) {
            _telemetry = ProductionFrameCaptureTelemetry()
        }
        return _telemetry!!
    }

    /**
     * Get or create the WebView occlusion scanner; null when the new WebView occlusion pipeline is disabled
     */
    fun getWebViewOcclusionScanner(): WebViewOcclusionScanner? {
        // The flag is checked on every call. Turning it off makes this return null even though a
        // scanner built earlier stays cached until invalidateCache.
        if (!FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED)) {
            return null
        }
        if (_webViewOcclusionScanner == null) {
            // The rect cache is built once and reused by later scanners. invalidateCache clears
            // its entries and drops it.
            val cache = webViewRectCache ?: WebViewRectCacheImpl(1000L, 5).also { webViewRectCache = it }
            _webViewOcclusionScanner = WebViewOcclusionScanner(
                scanDelayMs = 400L,
                webViewRectCache = cache,
            )
        }
        return _webViewOcclusionScanner
    }
}
