package com.uxcam.screenshot.capture

import android.app.Activity
import android.os.Build
import com.uxcam.screenaction.models.ViewRootData

/**
 * Represents a request to capture a frame with all necessary parameters.
 *
 * This data class contains all information needed to perform frame capture,
 * including the activity context, view hierarchy data, compose popups, scaling factors, and
 * resource constraints.
 *
 * @property activity The activity to capture the frame from
 * @property viewRoots List of ViewRootData objects containing view hierarchy information
 * @property scalingFactor Scale factor to apply to the captured frame (default: 1.0)
 * @property hasComposePopups Whether compose popups are detected on the screen
 * @property targetApi The target Android API level (default: current device API)
 * @property composeComponents List of compose components
 * @property requirements Resource requirements and constraints for the capture operation
 * @property occlusionPreferences Preferences for occlusion processing
 * @property screenTagName Screen tag name, or null if none is set
 */
data class FrameCaptureRequest(
    val activity: Activity,
    val viewRoots: List<ViewRootData>,
    val scalingFactor: Float = 1.0f,
    val hasComposePopups: Boolean = false,
    val targetApi: Int = Build.VERSION.SDK_INT,
    val composeComponents: List<Any> = emptyList(),
    val requirements: ResourceRequirements = ResourceRequirements.default(),
    val occlusionPreferences: OcclusionPreferences = OcclusionPreferences(),
    val screenTagName: String? = null,
    /** Occlusion screen name, or null if none applies. */
    val occlusionScreenName: String? = null,
    /** Previous screen name, or null if there is none. */
    val previousScreenName: String? = null,
    /** Snapshot provider for occlusion. */
    val occlusionSnapshotProvider: OcclusionSnapshotProvider? = null,
    /** Current screen context ID, or null if unknown. */
    val screenContextId: Long? = null,
    /** Whether the screen context had stabilized before this capture was requested. */
    val isScreenContextStable: Boolean = true,
)
