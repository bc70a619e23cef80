package com.uxcam.screenshot.model

/**
 * Enum for MLKit script types used in text recognition.
 */

public enum class MLKitLanguage {
    /**
     * LATIN is the default script that UXCamAITextOcclusion.Builder uses.
     */
    LATIN,
    CHINESE,
    DEVANAGARI,
    JAPANESE,
    KOREAN
}
