package com.uxcam.screenshot.capture

import com.uxcam.screenshot.di.ScreenshotModule

/**
 * Factory for creating OcclusionProcessor instances.
 * Resolves dependencies from the screenshot module.
 */
class OcclusionProcessorFactory {
    companion object {
        /**
         * Create an OcclusionProcessor with dependencies from the screenshot module.
         */
        fun create(
            telemetry: FrameCaptureTelemetry,
            config: OcclusionConfig = OcclusionConfig()
        ): OcclusionProcessor {
            // Dependencies are read from the module instance on each call, so the processor is
            // built from whatever the module holds at that moment.
            val module = ScreenshotModule.getInstance()
            return OcclusionProcessor(
                module.sensitiveViewRegistry,
                module.composeOcclusionRepository,
                module.screenshotStateHolder,
                module.occlusionRulesRepository,
                module.textOcclusionEngine,
                telemetry,
                config
            )
        }
    }
}
