package com.uxcam.screenshot.repository

import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOcclusion

/**
 * Stores occlusion rules from the API and the SDK and resolves them per screen.
 */
interface OcclusionRulesRepository {
    /**
     * In OcclusionDecisionRepositoryAdapter, a null occlusion makes the apply and remove calls
     * no-ops.
     */
    fun applyFromApi(occlusion: UXCamOcclusion?)
    fun applyFromSdk(occlusion: UXCamOcclusion?)
    fun clearApi()
    /**
     * A null screen name gives null, or false for hasFullScreenOcclusion, rather than a default
     * screen.
     */
    fun getFullScreenOcclusion(screen: String?): UXCamOcclusion?
    fun getTextFieldOcclusion(screen: String?): UXCamOccludeAllTextFields?
    fun hasFullScreenOcclusion(screen: String?): Boolean
    fun removeFromApi(occlusion: UXCamOcclusion?)
    fun removeFromSdk(occlusion: UXCamOcclusion?)
}
