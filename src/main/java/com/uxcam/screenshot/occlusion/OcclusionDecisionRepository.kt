package com.uxcam.screenshot.occlusion

/**
 * Each source (API, MANUAL, CONFIG) has its own apply, remove and clear methods. MANUAL accepts
 * only screen-scoped rules. Every convenience predicate below calls resolve again, so a caller
 * needing several answers can resolve once and read the decision.
 */
internal interface OcclusionDecisionRepository {

    /**
     * Resolves the [OcclusionDecision] for a specific screen from the stored rules.
     *
     * @param screen The screen identifier to resolve.
     *
     * @return The resolved [OcclusionDecision].
     */
    fun resolve(screen: ScreenId): OcclusionDecision

    /**
     * Returns a human-readable description of the rules relevant to [screen].
     *
     * Intended for debugging and testing.
     */
    fun asDebugString(screen: ScreenId): String

    /**
     * Applies a pre-built [OcclusionRule] at the [Source.API] level.
     *
     * @param rule The [OcclusionRule] to store.
     */
    fun applyFromApi(rule: OcclusionRule)

    /**
     * Applies multiple pre-built [OcclusionRule]s at the [Source.API] level.
     *
     * @param rules The list of [OcclusionRule]s to store.
     */
    fun applyFromApi(rules: List<OcclusionRule>)

    /**
     * Removes the API-level rule of the given [type], optionally scoped to [screen].
     *
     * @param type The occlusion type to remove.
     * @param screen Optional screen scope identifier.
     */
    fun removeFromApi(type: OcclusionType, screen: ScreenId? = null)

    /**
     * Removes all rules registered via [Source.API].
     */
    fun clearApi()

    /**
     * Applies a screen-specific [ScreenRule] at the [Source.MANUAL] level.
     *
     * @param rule The [ScreenRule] to store.
     */
    fun applyFromManual(rule: ScreenRule)

    /**
     * Removes the Manual rule for the given ([type], [screen]) pair.
     *
     * @param type The occlusion type to remove.
     * @param screen The screen scope from which to remove the registration.
     */
    fun removeFromManual(type: OcclusionType, screen: ScreenId)

    /**
     * Removes all rules registered via [Source.MANUAL].
     */
    fun clearManual()

    /**
     * Applies a pre-built [OcclusionRule] at the [Source.CONFIG] level.
     *
     * @param rule The [OcclusionRule] to store.
     */
    fun applyFromConfig(rule: OcclusionRule)

    /**
     * Applies multiple pre-built [OcclusionRule]s at the [Source.CONFIG] level.
     *
     * @param rules The list of [OcclusionRule]s to store.
     */
    fun applyFromConfig(rules: List<OcclusionRule>)

    /**
     * Removes the Config-level rule of the given [type], optionally scoped to [screen].
     *
     * @param type The occlusion type to remove.
     * @param screen Optional screen scope identifier.
     */
    fun removeFromConfig(type: OcclusionType, screen: ScreenId? = null)

    /**
     * Removes all rules registered via [Source.CONFIG].
     */
    fun clearConfig()

    // ── Convenience predicates ─────────────

    fun isBlockingCapture(screen: ScreenId): Boolean = getFullScreen(screen)?.effect == Effect.BLOCKING

    /**
     * Both predicates test the effect of the same single FullScreenOcclusion, so at most one of
     * them is true for a screen.
     */
    fun hasTransform(screen: ScreenId): Boolean = getFullScreen(screen)?.effect == Effect.TRANSFORM

    /**
     * Returns true if the resolved decision carries any [ViewLevelOcclusion].
     */
    fun shouldOccludeTextFields(screen: ScreenId): Boolean = getViewLevel(screen) != null

    /**
     * Returns the resolved [ViewLevelOcclusion], or null if none.
     */
    fun getViewLevel(screen: ScreenId): ViewLevelOcclusion? = resolve(screen).viewLevel

    /**
     * Returns the resolved [FullScreenOcclusion], or null if none.
     */
    fun getFullScreen(screen: ScreenId): FullScreenOcclusion? = resolve(screen).fullScreen
}
