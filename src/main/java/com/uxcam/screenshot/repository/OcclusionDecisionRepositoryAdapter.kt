/*
 * Bridges the string-and-model occlusion interface to a decision repository. Incoming
 * UXCamOcclusion objects are converted into rules tagged by source: API calls go to the API side
 * and SDK calls go to the config side. Screen queries build a ScreenId, resolve one decision and
 * map it back. Null inputs are ignored by the writers and give null or false from the readers.
 */
package com.uxcam.screenshot.repository

import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.occlusion.OcclusionAdapter
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.occlusion.Source

/**
 * Adapter that delegates to OcclusionDecisionRepository.
 */
internal class OcclusionDecisionRepositoryAdapter(
    private val decisionRepository: OcclusionDecisionRepository
) : OcclusionRulesRepository {

    /**
     * Converts the occlusion to rules tagged Source.API; a null occlusion is a no-op.
     */
    override fun applyFromApi(occlusion: UXCamOcclusion?) {
        occlusion?.let {
            val rules = OcclusionAdapter.toRules(it, Source.API)
            decisionRepository.applyFromApi(rules)
        }
    }

    override fun applyFromSdk(occlusion: UXCamOcclusion?) {
        occlusion?.let {
            // SDK-side occlusions are tagged Source.CONFIG and stored through the config path, not
            // through a separate SDK one.
            val rules = OcclusionAdapter.toRules(it, Source.CONFIG)
            decisionRepository.applyFromConfig(rules)
        }
    }

    override fun clearApi() {
        decisionRepository.clearApi()
    }

    override fun getFullScreenOcclusion(screen: String?): UXCamOcclusion? {
        screen?.let {
            val screenId = ScreenId(screen)
            val decision = decisionRepository.resolve(screenId)
            return OcclusionAdapter.fromDecisionFullScreenOnly(decision)
        }
        return null
    }

    override fun getTextFieldOcclusion(screen: String?): UXCamOccludeAllTextFields? {
        screen?.let {
            val screenId = ScreenId(screen)
            val decision = decisionRepository.resolve(screenId)
            val viewLevelOcclusion = decision.viewLevel
            // Any view-level entry in the resolved decision yields a default-built
            // occlude-all-text-fields object; the entry's own settings are not carried over.
            return if (viewLevelOcclusion != null) {
                UXCamOccludeAllTextFields.Builder().build()
            } else {
                null
            }
        }
        return null
    }

    override fun hasFullScreenOcclusion(screen: String?): Boolean {
        screen?.let {
            val screenId = ScreenId(screen)
            return decisionRepository.resolve(screenId).fullScreen != null
        }
        return false
    }

    override fun removeFromApi(occlusion: UXCamOcclusion?) {
        occlusion?.let {
            val occlusionType = OcclusionAdapter.getOcclusionType(it)
            // An occlusion whose type cannot be determined is ignored, so nothing is removed.
            if (occlusionType != null) {
                // Only the first listed screen is used; with no screens the id is null and the
                // removal is passed on without a screen.
                val screenId = occlusion.screens?.firstOrNull()?.let { name -> ScreenId(name) }
                decisionRepository.removeFromApi(occlusionType, screenId)
            }
        }
    }

    override fun removeFromSdk(occlusion: UXCamOcclusion?) {
        occlusion?.let {
            val occlusionType = OcclusionAdapter.getOcclusionType(it)
            if (occlusionType != null) {
                val screenId = occlusion.screens?.firstOrNull()?.let { name -> ScreenId(name) }
                decisionRepository.removeFromConfig(occlusionType, screenId)
            }
        }
    }
}
