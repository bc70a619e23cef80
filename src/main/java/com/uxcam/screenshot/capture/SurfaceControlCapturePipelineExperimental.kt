/*
 * A capture pipeline that always fails: it reports no hardware support, no occlusion support, a
 * zero maximum size and no formats.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.util.Size

internal class SurfaceControlCapturePipelineExperimental(
    private val telemetry: FrameCaptureTelemetry
) : FrameCapturePipeline {

    override fun getCapabilities(): PipelineCapabilities {
        return PipelineCapabilities(
            supportsHardware = false,
            supportsOcclusion = false,
            maxResolution = Size(0, 0),
            supportedFormats = emptyList(),
            isExperimental = false
        )
    }

    override suspend fun executeCapture(
        request: FrameCaptureRequest,
        outputBitmap: Bitmap
    ): Result<OcclusionSnapshot?> {
        // Each call records the failure in telemetry and then returns a failed Result. The output
        // bitmap is never written.
        val error = UnsupportedOperationException("SurfaceControl path disabled by default")
        telemetry.recordCaptureFailure(
            CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL,
            error
        )
        return Result.failure(UnsupportedOperationException("SurfaceControl path disabled by default"))
    }
}
