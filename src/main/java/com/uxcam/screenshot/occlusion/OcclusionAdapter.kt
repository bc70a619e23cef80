package com.uxcam.screenshot.occlusion

import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay

/**
 * Translation layer between [com.uxcam.screenshot.model] types and internal [OcclusionKind].
 *
 * - [fromDecision] / [fromFullScreen] — convert an [OcclusionDecision] into a [UXCamOcclusion].
 * - [toOcclusionKind] — convert a public [UXCamOcclusion] into the internal [OcclusionKind].
 * - [toRules] — wrap an [OcclusionKind] in one or more [OcclusionRule] instances for a given
 *   source and optional screen scope.
 * - [getOcclusionType] — map a public [UXCamOcclusion] instance to its [OcclusionType].
 */
internal object OcclusionAdapter {
    /**
     * Converts an [OcclusionDecision] into a [UXCamOcclusion].
     *
     * A [FullScreenOcclusion] takes precedence; otherwise a present [ViewLevelOcclusion]
     * yields a [UXCamOccludeAllTextFields].
     *
     * @param decision The resolved [OcclusionDecision] for a screen.
     *
     * @return The equivalent [UXCamOcclusion], or `null` if neither type is present.
     */
    fun fromDecision(decision: OcclusionDecision): UXCamOcclusion? {
        val fullScreen = decision.fullScreen
        if (fullScreen != null) {
            // A full-screen occlusion wins even when viewLevel is also set, so the view-level part
            // is dropped from the result.
            return fromFullScreen(fullScreen)
        }
        if (decision.viewLevel != null) {
            // No detail from the ViewLevelOcclusion is carried over; any non-null value maps to a
            // default-built UXCamOccludeAllTextFields.
            return UXCamOccludeAllTextFields.Builder().build()
        }
        return null
    }

    /**
     * Converts only the [FullScreenOcclusion] from an [OcclusionDecision] into a
     * [UXCamOcclusion], ignoring any [ViewLevelOcclusion] in the same decision.
     *
     * @param decision The resolved [OcclusionDecision] for a screen.
     *
     * @return The equivalent [UXCamOcclusion] for the [FullScreenOcclusion], or `null` if absent.
     */
    fun fromDecisionFullScreenOnly(decision: OcclusionDecision): UXCamOcclusion? {
        val fullScreen = decision.fullScreen
        if (fullScreen != null) {
            return fromFullScreen(fullScreen)
        }
        return null
    }

    /**
     * Converts a single [FullScreenOcclusion] into its typed [UXCamOcclusion] equivalent.
     *
     * `blocksGestures` is carried over as `withoutGesture` for [OverlayOcclusion] and
     * [BlurOcclusion]; [AITextOcclusion] always uses `withoutGesture = false`.
     *
     * @param fullScreen The full-screen occlusion to convert.
     *
     * @return The equivalent [UXCamOcclusion].
     */
    fun fromFullScreen(fullScreen: FullScreenOcclusion): UXCamOcclusion {
        // This when has no else branch, so a new FullScreenOcclusion subtype needs its own branch
        // here before this compiles.
        return when (fullScreen) {
            is OverlayOcclusion ->
                UXCamOverlay.Builder()
                    .withoutGesture(fullScreen.blocksGestures)
                    .build()
            is BlurOcclusion ->
                UXCamBlur.Builder()
                    .blurRadius(fullScreen.radius)
                    .withoutGesture(fullScreen.blocksGestures)
                    .build()
            is AITextOcclusion ->
                UXCamAITextOcclusion.Builder()
                    .language(fullScreen.language)
                    .withoutGesture(false)
                    .build()
        }
    }

    /**
     * Returns the [OcclusionType] corresponding to the concrete type of the given [UXCamOcclusion].
     *
     * @param occlusion The public occlusion instance.
     *
     * @return The matching [OcclusionType], or `null` if the type is not recognised.
     */
    fun getOcclusionType(occlusion: UXCamOcclusion): OcclusionType? {
        // Any UXCamOcclusion subclass other than these four yields null.
        return when (occlusion) {
            is UXCamOverlay -> OcclusionType.OVERLAY
            is UXCamBlur -> OcclusionType.BLUR
            is UXCamOccludeAllTextFields -> OcclusionType.OCCLUDE_ALL_TEXT_FIELDS
            is UXCamAITextOcclusion -> OcclusionType.AI_TEXT
            else -> null
        }
    }

    /**
     * Converts a public [UXCamOcclusion] instance into the matching internal [OcclusionKind].
     *
     * @param occlusion The public occlusion to convert.
     *
     * @return The equivalent [OcclusionKind], or `null` if the type is not recognised.
     */
    fun toOcclusionKind(occlusion: UXCamOcclusion): OcclusionKind? {
        // Unrecognised UXCamOcclusion subclasses yield null, which makes toRules return no rules
        // for them.
        return when (occlusion) {
            is UXCamOverlay -> OverlayOcclusion(
                occlusion.color,
                occlusion.isWithoutGesture
            )
            is UXCamBlur -> BlurOcclusion(
                occlusion.getBlurRadius(),
                occlusion.isWithoutGesture
            )
            is UXCamOccludeAllTextFields -> OccludeTextFields
            is UXCamAITextOcclusion -> AITextOcclusion(occlusion.language)
            else -> null
        }
    }

    /**
     * Creates one or more [OcclusionRule] instances from a public [UXCamOcclusion] for a given
     * [source] and optional screen scope.
     *
     * Without a screen list a single [DefaultRule] is produced. When a screen list is given with
     * `excludeMentionedScreens = false`, the method returns one [ScreenRule] per screen token.
     * When `excludeMentionedScreens = true`, the mentioned screens become exceptions in a single
     * [DefaultRule].
     *
     * @param occlusion The public occlusion to convert.
     * @param source Which input source this rule belongs to.
     *
     * @return The list of [OcclusionRule] instances to submit to the repository.
     */
    fun toRules(occlusion: UXCamOcclusion?, source: Source): List<OcclusionRule> {
        if (occlusion == null) return emptyList()

        // A null or unrecognised occlusion produces an empty list, so nothing is stored and no
        // error is raised.
        val kind = toOcclusionKind(occlusion) ?: return emptyList()

        // If excludeMentionedScreens is set but screens is null, neither branch runs and the plain
        // DefaultRule covering every screen is returned.
        if (occlusion.excludeMentionedScreens && occlusion.screens != null) {
            // The set collapses tokens that normalise to the same ScreenId. For example, "Home"
            // and " home " become one exception. An empty list gives a DefaultRule with no
            // exceptions.
            val exceptions = occlusion.screens!!.map { ScreenId(it) }.toSet()
            return listOf(DefaultRule(source, kind, exceptions))
        }

        // The second condition is always true here, because the exclude case has already returned
        // above.
        if (occlusion.screens != null && !occlusion.excludeMentionedScreens) {
            // An empty screens list yields an empty result, so no rule at all. Duplicate tokens
            // are not removed: "Home" and "home" give two equal ScreenRules.
            return occlusion.screens!!.map { token ->
                ScreenRule(source, kind, ScreenId(token))
            }
        }

        return listOf(DefaultRule(source, kind))
    }
}
