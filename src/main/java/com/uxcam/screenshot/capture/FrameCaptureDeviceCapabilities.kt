/*
 * Works out, once per cache lifetime, how screenshots can be captured on the running device, using
 * Build constants, display metrics and ActivityManager data. assessCaptureCapabilities runs each
 * check, packs the results into a CaptureCapabilityProfile, stores it in cachedProfile and reports
 * it to telemetry. The boolean checks share capabilityCache, so checkPixelCopySupport and
 * checkHardwareAcceleration are computed once and reused by determineOptimalMethod and
 * assessPerformanceProfile. invalidateCache empties both caches, so the next assessment recomputes
 * everything and records telemetry again.
 */
package com.uxcam.screenshot.capture

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Size

/**
 * Device capability detection and optimal path selection strategy for frame-based screenshot capture.
 *
 * This class assesses device hardware and software capabilities to determine the best capture
 * approach for the current device.
 */
internal class FrameCaptureDeviceCapabilities(
    context: Context,
    private val telemetry: FrameCaptureTelemetry
) {

    /**
     * Keeping the application context rather than the given one means this instance does not hold
     * on to a caller's Activity.
     */
    private val appContext = context.applicationContext

    // Cache for assessed capabilities to avoid repeated expensive operations
    private var cachedProfile: CaptureCapabilityProfile? = null
    /**
     * Keys are "pixelcopy", "surfacecontrol" and "hardware_acceleration"; getOrPut runs each check
     * only on the first request after construction or invalidateCache.
     */
    private val capabilityCache = mutableMapOf<String, Boolean>()

    /**
     * Assess device capabilities and return a comprehensive profile
     */
    fun assessCaptureCapabilities(): CaptureCapabilityProfile {
        // Return cached profile if available
        cachedProfile?.let { return it }

        getDeviceInfo()

        // PixelCopy support is computed here first, so the later method choice and performance
        // estimate read the cached answer instead of re-running the device checks.
        val supportsPixelCopy = checkPixelCopySupport()
        val supportsSurfaceControl = checkSurfaceControlSupport()
        val supportsHardwareAcceleration = checkHardwareAcceleration()
        val maxBitmapSize = getMaxBitmapSize()
        val optimalMethod = determineOptimalMethod()
        val deviceQuirks = getDeviceQuirks()
        val performanceProfile = assessPerformanceProfile()

        // Telemetry below is reached only when a profile is built, not when the cached one is
        // returned.
        val profile = CaptureCapabilityProfile(
            supportsPixelCopy = supportsPixelCopy,
            supportsSurfaceControl = supportsSurfaceControl,
            supportsHardwareAcceleration = supportsHardwareAcceleration,
            maxBitmapSize = maxBitmapSize,
            optimalMethod = optimalMethod,
            deviceQuirks = deviceQuirks,
            performanceProfile = performanceProfile
        )

        // Cache the profile
        cachedProfile = profile

        // Record assessment in telemetry
        telemetry.recordDeviceCapabilityAssessment(profile)

        return profile
    }

    // ===== Private Capability Assessment Methods =====

    private fun checkPixelCopySupport(): Boolean {
        // hasSecureWindows is constantly false, so this depends only on the Huawei check: a Huawei
        // device on API 28 gets false, the same device on API 29 gets true.
        return capabilityCache.getOrPut("pixelcopy") {
            // Check for known problematic devices/OEMs and secure windows
            !isKnownProblematicDevice() && !hasSecureWindows()
        }
    }

    private fun checkSurfaceControlSupport(): Boolean {
        // Constantly false, so determineOptimalMethod never picks SURFACE_CONTROL_EXPERIMENTAL.
        return capabilityCache.getOrPut("surfacecontrol") {
            false
        }
    }

    private fun checkHardwareAcceleration(): Boolean {
        return capabilityCache.getOrPut("hardware_acceleration") {
            try {
                val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val configurationInfo = activityManager.deviceConfigurationInfo

                // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the
                // lower 16, so 0x20000 means 2.0. Any exception caches false until
                // invalidateCache.
                configurationInfo.reqGlEsVersion >= 0x20000 // OpenGL ES 2.0+
            } catch (e: Exception) {
                false
            }
        }
    }

    private fun getMaxBitmapSize(): Size {
        return try {
            val metrics = appContext.resources.displayMetrics
            val textureSize = getMaxTextureSize()

            // getMaxTextureSize never returns less than twice the larger screen side, so both
            // minOf calls yield twice the screen size. Example: a 1080x2400 screen gives a texture
            // size of 4800 and a result of 2160x4800.
            val width = minOf(textureSize, metrics.widthPixels * 2) // Allow 2x for high-res captures
            val height = minOf(textureSize, metrics.heightPixels * 2)

            Size(width, height)
        } catch (e: Exception) {
            // Used only if reading display metrics throws.
            Size(4096, 4096) // Conservative fallback
        }
    }

    private fun getMaxTextureSize(): Int {
        return try {
            // Estimate max texture size from display metrics
            val metrics = appContext.resources.displayMetrics
            val maxDimension = maxOf(metrics.widthPixels, metrics.heightPixels)

            when {
                // The tier is then raised to at least twice the larger side. Example: 1440x3200
                // gives 8192, which exceeds 6400 and is kept. 720x1280 gives 1024, which is raised
                // to 2560.
                maxDimension >= 3000 -> 8192 // High-end tablets/phones
                maxDimension >= 2000 -> 4096 // Standard phones
                maxDimension >= 1500 -> 2048 // Older phones
                else -> 1024                 // Very old devices
            }.coerceAtLeast(maxDimension * 2) // At least 2x screen size for captures
        } catch (e: Exception) {
            4096
        }
    }

    private fun determineOptimalMethod(): CaptureMethod {
        // Checked in order, so PixelCopy wins whenever it is supported; with SurfaceControl
        // constantly false, every other device gets LEGACY_DRAW.
        return when {
            // PixelCopy is best when available
            checkPixelCopySupport() -> CaptureMethod.PIXEL_COPY

            // SurfaceControl is experimental
            checkSurfaceControlSupport() -> CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL

            // Fallback to legacy draw method
            else -> CaptureMethod.LEGACY_DRAW
        }
    }

    private fun isKnownProblematicDevice(): Boolean {
        isSamsungDevice()
        // Only Huawei devices on API 28 or lower count as problematic here.
        return isHuaweiDevice() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    }

    private fun hasSecureWindows(): Boolean {
        // Windows are assumed not to be secure
        return false
    }

    private fun getDeviceQuirks(): List<DeviceQuirk> {
        val quirks = mutableListOf<DeviceQuirk>()

        // Samsung-specific quirks
        when {
            // Only the first matching branch runs, so a device receives quirks from at most one
            // manufacturer group.
            isSamsungDevice() -> {
                // True below API 29.
                if (hasHardwareLayerIssue()) {
                    quirks.add(DeviceQuirk.SAMSUNG_HARDWARE_LAYER_ISSUE)
                }
                // Case-insensitive substring match on the model name.
                if (Build.MODEL.lowercase().contains("galaxy")) {
                    quirks.add(DeviceQuirk.SAMSUNG_PIXELCOPY_DELAY)
                }
            }

            // Pixel-specific quirks
            isPixelDevice() -> {
                // hasPixelCopyTimeoutIssue is constantly false, so this quirk is never added.
                if (hasPixelCopyTimeoutIssue()) {
                    quirks.add(DeviceQuirk.PIXEL_COPY_TIMEOUT)
                }
            }

            // Xiaomi/MIUI quirks
            isXiaomiDevice() -> {
                quirks.add(DeviceQuirk.XIAOMI_SCREENSHOT_RESTRICTION)
                // Xiaomi, Redmi and Poco devices on API 29 or later get both Xiaomi quirks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    quirks.add(DeviceQuirk.MIUI_PERMISSION_OVERLAY)
                }
            }

            // Huawei/EMUI quirks  
            isHuaweiDevice() -> {
                quirks.add(DeviceQuirk.HUAWEI_GPU_RENDERING_ISSUE)
                quirks.add(DeviceQuirk.EMUI_SECURE_WINDOW)
            }

            // OnePlus/OxygenOS quirks
            isOnePlusDevice() -> {
                quirks.add(DeviceQuirk.ONEPLUS_CANVAS_CORRUPTION)
            }

            // Oppo/Vivo/Color OS quirks
            isOppoVivoDevice() -> {
                quirks.add(DeviceQuirk.COLOR_OS_OVERLAY_RESTRICTION)
            }
        }

        // Cross-manufacturer quirks
        if (hasComposeRenderingDelay()) {
            // Added for every device on API 31 or later.
            quirks.add(DeviceQuirk.COMPOSE_RENDERING_DELAY)
        }

        // Samsung devices on API 28 or lower only.
        if (hasSurfaceViewCaptureIssue()) {
            quirks.add(DeviceQuirk.SURFACE_VIEW_CAPTURE_FAILURE)
        }

        // This also holds for every low-RAM device, so such a device gets both
        // HIGH_MEMORY_PRESSURE and LOW_RAM_DEVICE.
        if (hasHighMemoryPressure()) {
            quirks.add(DeviceQuirk.HIGH_MEMORY_PRESSURE)
        }

        // Low RAM device detection
        if (isLowRamDevice()) {
            quirks.add(DeviceQuirk.LOW_RAM_DEVICE)
        }

        // MediaTek chipset quirks
        if (isMediaTekDevice()) {
            // Any HARDWARE or BOARD value containing "mt" counts, not only ones naming the chipset
            // in full.
            quirks.add(DeviceQuirk.MEDIATEK_BITMAP_ALLOCATION)
        }

        // Android version specific quirks
        when (Build.VERSION.SDK_INT) {
            // Exact API match: only API 29 gets this quirk.
            Build.VERSION_CODES.Q -> {
                quirks.add(DeviceQuirk.ANDROID_Q_SCOPED_STORAGE)
            }

            // Covers API 30 and 31 only; API 32 and later get no version quirk.
            Build.VERSION_CODES.R, Build.VERSION_CODES.S -> {
                quirks.add(DeviceQuirk.ANDROID_R_PRIVACY_CHANGES)
            }
        }

        // Quirks appear in the order the checks run: manufacturer ones first, then
        // cross-manufacturer, memory, chipset and version quirks.
        return quirks
    }

    // Manufacturer detection methods
    private fun isXiaomiDevice(): Boolean {
        // The lowercased manufacturer must equal one of the names exactly; no substring matching.
        return listOf("xiaomi", "redmi", "poco").contains(Build.MANUFACTURER.lowercase())
    }

    private fun isHuaweiDevice(): Boolean {
        return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }

    private fun isOnePlusDevice(): Boolean {
        return Build.MANUFACTURER.equals("OnePlus", ignoreCase = true)
    }

    private fun isOppoVivoDevice(): Boolean {
        return listOf("oppo", "vivo", "realme").contains(Build.MANUFACTURER.lowercase())
    }

    // Quirk detection methods
    private fun hasComposeRenderingDelay(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    private fun hasSurfaceViewCaptureIssue(): Boolean {
        return isSamsungDevice() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    }

    private fun hasHighMemoryPressure(): Boolean {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryClass reports the per-app heap limit in megabytes, so a limit under 128 MB
        // counts as memory pressure.
        return activityManager.isLowRamDevice || activityManager.getMemoryClass() < 128
    }

    private fun isLowRamDevice(): Boolean {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.isLowRamDevice
    }

    private fun isMediaTekDevice(): Boolean {
        return try {
            val hardware = Build.HARDWARE.lowercase()
            val board = Build.BOARD.lowercase()
            hardware.contains("mt") || board.contains("mt") ||
                    hardware.contains("mediatek") || board.contains("mediatek")
        } catch (e: Exception) {
            false
        }
    }

    private fun assessPerformanceProfile(): PerformanceProfile {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClass = activityManager.memoryClass
        val isLowRamDevice = activityManager.isLowRamDevice

        // Conservative performance estimates based on device characteristics
        val baseCaptureLatency = when {
            // Tiers follow the same cached checks as the method choice; a PixelCopy device gets 25
            // ms whether or not hardware acceleration is available.
            checkPixelCopySupport() -> 25L  // Fast with PixelCopy
            checkHardwareAcceleration() -> 35L // Medium with acceleration
            else -> 60L                     // Slower fallback method
        }

        // A quarter of the heap class, capped at 50. Example: 192 gives 48, and 256 gives 64,
        // which is capped to 50.
        val memoryOverhead = minOf(memoryClass / 4, 50) // Conservative memory estimate

        val cpuUsage = when {
            checkHardwareAcceleration() -> 25.0F
            else -> 45.0F
        }

        // The first match wins, so a low-RAM device gets 10 even if its memory class is large.
        val batteryImpact = when {
            isLowRamDevice -> 10.0F
            memoryClass < 128 -> 12.0F
            memoryClass < 256 -> 15.0F
            else -> 20.0F
        }

        // Arguments are positional; the fourth is true exactly when the device is not low-RAM.
        return PerformanceProfile(
            baseCaptureLatency,
            memoryOverhead,
            cpuUsage,
            !isLowRamDevice,
            batteryImpact
        )
    }

    private fun getDeviceInfo(): DeviceInfo {
        val metrics = appContext.resources.displayMetrics
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also {
            activityManager.getMemoryInfo(it)
        }

        // totalMem is in bytes; integer division by 1024 * 1024 truncates to whole megabytes, so
        // 3.5 MiB becomes 3.
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            apiLevel = Build.VERSION.SDK_INT,
            totalRamMb = memInfo.totalMem / (1024 * 1024),
            screenDensity = metrics.density,
            screenSize = Size(metrics.widthPixels, metrics.heightPixels)
        )
    }

    // Device detection helper methods
    private fun isSamsungDevice() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    /**
     * Requires both Google as manufacturer and "Pixel" in the model, case-insensitively.
     */
    private fun isPixelDevice() = Build.MANUFACTURER.equals("Google", ignoreCase = true) &&
            Build.MODEL.contains("Pixel", ignoreCase = true)

    /**
     * True below API 29.
     */
    private fun hasHardwareLayerIssue() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    private fun hasPixelCopyTimeoutIssue() = false

    /**
     * Clears the cached capability checks and profile
     */
    fun invalidateCache() {
        // Both caches must be cleared together: clearing only cachedProfile would rebuild the
        // profile from stale boolean checks.
        capabilityCache.clear()
        cachedProfile = null
    }

}
