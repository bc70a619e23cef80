package com.uxcam.screenshot.capture

/**
 * Enum of known device quirks and compatibility issues
 */
enum class DeviceQuirk {
    // Samsung specific
    SAMSUNG_HARDWARE_LAYER_ISSUE,
    SAMSUNG_PIXELCOPY_DELAY,

    // Generic PixelCopy
    PIXEL_COPY_TIMEOUT,

    // Xiaomi/MIUI
    XIAOMI_SCREENSHOT_RESTRICTION,
    MIUI_PERMISSION_OVERLAY,

    // Huawei/EMUI
    HUAWEI_GPU_RENDERING_ISSUE,
    EMUI_SECURE_WINDOW,

    // OnePlus
    ONEPLUS_CANVAS_CORRUPTION,
    COLOR_OS_OVERLAY_RESTRICTION,

    // MediaTek
    MEDIATEK_BITMAP_ALLOCATION,

    // Generic
    COMPOSE_RENDERING_DELAY,
    SURFACE_VIEW_CAPTURE_FAILURE,
    HIGH_MEMORY_PRESSURE,
    LOW_RAM_DEVICE,

    // Android version specific
    ANDROID_O_PIXELCOPY_BUGS,
    ANDROID_Q_SCOPED_STORAGE,
    /**
     * Inserting constants above the last one shifts the ordinal of every later entry; appending
     * after it leaves existing ordinals unchanged.
     */
    ANDROID_R_PRIVACY_CHANGES
}
