/*
 * Groups the errors from a failed primary capture and its failed fallback into one exception.
 */
package com.uxcam.screenshot.capture

/**
 * Exception when all capture methods fail
 */
class CaptureFailedException(
    message: String,
    val primaryError: Throwable,
    val fallbackError: Throwable
) : Exception(message) {

    override val cause: Throwable? = primaryError

    /**
     * The primary error comes first, then the fallback error.
     */
    fun getAllErrors(): List<Throwable> = listOf(primaryError, fallbackError)
}
