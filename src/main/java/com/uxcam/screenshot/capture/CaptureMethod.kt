/*
 * Lists the capture techniques a pipeline can be selected for.
 */
package com.uxcam.screenshot.capture

/**
 * Capture method enumeration
 */
enum class CaptureMethod {
    PIXEL_COPY,
    SURFACE_CONTROL_EXPERIMENTAL,
    LEGACY_DRAW
}
