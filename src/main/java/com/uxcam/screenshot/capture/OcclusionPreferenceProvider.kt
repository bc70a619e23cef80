package com.uxcam.screenshot.capture

import android.app.Activity
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.state.ScreenshotStateHolder

/**
 * Provides occlusion preferences for screens.
 */
class OcclusionPreferenceProvider(
    private val occlusionDecisionRepository: OcclusionDecisionRepository,
    private val screenshotStateHolder: ScreenshotStateHolder
) {

    /**
     * Gets occlusion preferences for a screen.
     *
     * @param activity The activity to get preferences for
     * @param screenTagName Optional custom screen name (defaults to the activity's simple class name)
     */
    fun getPreferences(
        activity: Activity,
        screenTagName: String? = null
    ): OcclusionPreferences {
        // An explicit screen tag wins. Without one, activities that share a simple class name in
        // different packages map to the same ScreenId.
        val screenId = ScreenId(screenTagName ?: activity.javaClass.simpleName)

        val shouldOccludeTextFields = occlusionDecisionRepository.shouldOccludeTextFields(screenId)
        // WebView occlusion is always on here and is not read from the repository.
        val enableOccludeOnWebView = true
        // Any non-null full-screen entry forces full-screen occlusion, whatever that entry
        // contains.
        val forceFullScreenOcclusion = occlusionDecisionRepository.getFullScreen(screenId) != null

        return OcclusionPreferences(
            occludeAllTextFields = shouldOccludeTextFields,
            enableOccludeOnWebView = enableOccludeOnWebView,
            forceFullScreenOcclusion = forceFullScreenOcclusion
        )
    }

    /**
     * Gets the default occlusion preferences.
     */
    fun getDefaultPreferences(): OcclusionPreferences {
        // These values match the OcclusionPreferences constructor defaults.
        return OcclusionPreferences(
            occludeAllTextFields = false,
            enableOccludeOnWebView = true,
            forceFullScreenOcclusion = false
        )
    }

    companion object {
        /**
         * Creates an OcclusionPreferenceProvider with the given repository.
         */
        fun create(
            occlusionDecisionRepository: OcclusionDecisionRepository,
            screenshotStateHolder: ScreenshotStateHolder
        ): OcclusionPreferenceProvider {
            return OcclusionPreferenceProvider(occlusionDecisionRepository, screenshotStateHolder)
        }
    }
}
