package com.uxcam.screenshot.occlusion

import java.util.EnumMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Default [OcclusionDecisionRepository] with three layers (API, MANUAL, CONFIG).
 *
 * **Priority across layers:** API > MANUAL > CONFIG. The first non-null result wins.
 * Within a layer, type priority applies (OVERLAY > BLUR > AI_TEXT; OCCLUDE_ALL_TEXT_FIELDS
 * is view-level). Later same-transaction writes overwrite earlier ones per (screen, type).
 *
 * **Thread-safety:** Never mutate the inner maps (HashMap, EnumMap, etc.). On every change,
 * create new copies and replace the state.
 */
class OcclusionDecisionRepositoryImpl : OcclusionDecisionRepository {

    data class DefaultFullRule(
        val kind: FullScreenOcclusion,
        val excluded: Set<ScreenId>
    )

    data class DefaultViewRule(
        val kind: ViewLevelOcclusion,
        val excluded: Set<ScreenId>
    )

    /** One layer (API, MANUAL, or CONFIG): rules per screen and rules that apply to all screens except excluded. */
    data class SourceStore(
        val screenFull: MutableMap<ScreenId, EnumMap<OcclusionType, FullScreenOcclusion>> = HashMap(),
        val defaultFull: EnumMap<OcclusionType, DefaultFullRule> = EnumMap(OcclusionType::class.java),
        val screenView: MutableMap<ScreenId, EnumMap<OcclusionType, ViewLevelOcclusion>> = HashMap(),
        val defaultView: EnumMap<OcclusionType, DefaultViewRule> = EnumMap(OcclusionType::class.java)
    ) {
        fun copy(): SourceStore {
            // Inner EnumMaps are copied too because applyScreenRule and removeRule change them in
            // place; sharing them would alter the published State that readers hold. Default maps
            // hold immutable rule objects, so copying the outer map is enough.
            return SourceStore(
                screenFull = HashMap(screenFull.mapValues { EnumMap(it.value) }),
                defaultFull = EnumMap(defaultFull),
                screenView = HashMap(screenView.mapValues { EnumMap(it.value) }),
                defaultView = EnumMap(defaultView)
            )
        }

        fun clear() {
            screenFull.clear()
            defaultFull.clear()
            screenView.clear()
            defaultView.clear()
        }
    }

    /** Immutable state: one SourceStore per layer. Replaced atomically on every mutation. */
    data class State(
        val api: SourceStore = SourceStore(),
        val manual: SourceStore = SourceStore(),
        val config: SourceStore = SourceStore()
    )

    private val state = AtomicReference(State())

    /** Build the new SourceStore for one layer. The `apply` blocks run on a fresh copy
     *  and the result is published atomically via [mutate]. */

    override fun applyFromApi(rule: OcclusionRule) {
        mutate { it.copy(api = it.api.copy().apply { applyRule(this, rule) }) }
    }

    override fun applyFromApi(rules: List<OcclusionRule>) {
        // All rules go into one copy and are published with one CAS; a later rule in the list
        // overwrites an earlier one with the same screen and type.
        mutate { it.copy(api = it.api.copy().apply { rules.forEach { r -> applyRule(this, r) } }) }
    }

    override fun clearApi() {
        // A new store is swapped in rather than cleared in place, since readers may still hold the
        // old one.
        mutate { it.copy(api = SourceStore()) }
    }

    override fun removeFromApi(type: OcclusionType, screen: ScreenId?) {
        mutate { it.copy(api = it.api.copy().apply { removeRule(this, type, screen) }) }
    }

    /** Public entry for a single rule (MANUAL). Does not update default maps. */

    override fun applyFromManual(rule: ScreenRule) {
        mutate { it.copy(manual = it.manual.copy().apply { applyRule(this, rule) }) }
    }

    override fun clearManual() {
        mutate { it.copy(manual = SourceStore()) }
    }

    override fun removeFromManual(type: OcclusionType, screen: ScreenId) {
        // The screen is required here, so default rules in the MANUAL layer cannot be removed
        // through this call.
        mutate { it.copy(manual = it.manual.copy().apply { removeRule(this, type, screen) }) }
    }

    /** Apply one rule to the given SourceStore (a fresh copy of one layer). */
    private fun applyRule(store: SourceStore, rule: OcclusionRule) {
        when (rule) {
            is ScreenRule -> applyScreenRule(store, rule)
            is DefaultRule -> applyDefaultRule(store, rule)
        }
    }

    override fun applyFromConfig(rule: OcclusionRule) {
        mutate { it.copy(config = it.config.copy().apply { applyRule(this, rule) }) }
    }

    override fun applyFromConfig(rules: List<OcclusionRule>) {
        mutate { it.copy(config = it.config.copy().apply { rules.forEach { r -> applyRule(this, r) } }) }
    }

    override fun clearConfig() {
        mutate { it.copy(config = SourceStore()) }
    }

    override fun removeFromConfig(type: OcclusionType, screen: ScreenId?) {
        mutate { it.copy(config = it.config.copy().apply { removeRule(this, type, screen) }) }
    }

    override fun resolve(screen: ScreenId): OcclusionDecision {
        // One snapshot serves both lookups, so full and view results always come from the same
        // State.
        val snapshot = state.get()
        return OcclusionDecision(
            full = resolveFullScreen(snapshot, screen),
            view = resolveViewLevel(snapshot, screen)
        )
    }

    override fun asDebugString(screen: ScreenId): String {
        /** Winning full-screen rule for the debug output. */
        data class FullInfo(
            val source: Source,
            val scope: String,
            val type: OcclusionType,
            val effect: Effect,
            val excludedCount: Int? = null
        )

        /** Winning view-level rule for the debug output. */
        data class ViewInfo(
            val source: Source,
            val scope: String,
            val type: OcclusionType,
            val excludedCount: Int? = null
        )

        val snapshot = state.get()

        fun fullInfo(): FullInfo? {
            val layers: List<Pair<Source, SourceStore>> = listOf(
                Source.API to snapshot.api,
                Source.MANUAL to snapshot.manual,
                Source.CONFIG to snapshot.config
            )
            /**
             * Walks layers and scopes in the same order as resolveFullScreen, so the reported
             * winner matches what resolve returns.
             */
            for ((source, store) in layers) {
                val screenRules = store.screenFull[screen]
                if (screenRules != null) {
                    for (type in FULL_PRIORITY) {
                        val rule = screenRules[type]
                        if (rule != null) {
                            val effect = when (type) {
                                OcclusionType.OVERLAY, OcclusionType.BLUR -> Effect.BLOCKING
                                OcclusionType.AI_TEXT -> Effect.TRANSFORM
                                else -> Effect.BLOCKING
                            }
                            return FullInfo(source, "screen", type, effect)
                        }
                    }
                }
                if (store.defaultFull.isNotEmpty()) {
                    val effective = EnumMap<OcclusionType, FullScreenOcclusion>(OcclusionType::class.java)
                    store.defaultFull.forEach { (type, rule) ->
                        if (!rule.excluded.contains(screen)) effective[type] = rule.kind
                    }
                    for (type in FULL_PRIORITY) {
                        val rule = effective[type]
                        if (rule != null) {
                            val effect = when (type) {
                                OcclusionType.OVERLAY, OcclusionType.BLUR -> Effect.BLOCKING
                                OcclusionType.AI_TEXT -> Effect.TRANSFORM
                                else -> Effect.BLOCKING
                            }
                            // Size of the exclusion list of the winning default type only, not of
                            // all defaults in the layer.
                            val excludedCount = store.defaultFull[type]?.excluded?.size
                            return FullInfo(source, "default", type, effect, excludedCount)
                        }
                    }
                }
            }
            return null
        }

        fun viewInfo(): ViewInfo? {
            val layers: List<Pair<Source, SourceStore>> = listOf(
                Source.API to snapshot.api,
                Source.MANUAL to snapshot.manual,
                Source.CONFIG to snapshot.config
            )
            for ((source, store) in layers) {
                val screenViewRules = store.screenView[screen]
                if (screenViewRules != null) {
                    for (type in VIEW_PRIORITY) {
                        val rule = screenViewRules[type]
                        if (rule != null) return ViewInfo(source, "screen", type)
                    }
                }
                if (store.defaultView.isNotEmpty()) {
                    val effective = EnumMap<OcclusionType, ViewLevelOcclusion>(OcclusionType::class.java)
                    store.defaultView.forEach { (type, rule) ->
                        if (!rule.excluded.contains(screen)) effective[type] = rule.kind
                    }
                    for (type in VIEW_PRIORITY) {
                        if (effective[type] != null) {
                            val excludedCount = store.defaultView[type]?.excluded?.size
                            return ViewInfo(source, "default", type, excludedCount)
                        }
                    }
                }
            }
            return null
        }

        val full = fullInfo()
        val view = viewInfo()
        val fullStr = if (full != null) {
            buildString {
                append("source=").append(full.source)
                append(", scope=").append(full.scope)
                append(", type=").append(full.type)
                append(", effect=").append(full.effect)
                full.excludedCount?.let { append(", excludedCount=").append(it) }
            }
        } else "none"
        val viewStr = if (view != null) {
            buildString {
                append("source=").append(view.source)
                append(", scope=").append(view.scope)
                append(", type=").append(view.type)
                view.excludedCount?.let { append(", excludedCount=").append(it) }
            }
        } else "none"
        // Example: screen=home | full={source=API, scope=screen, type=BLUR, effect=BLOCKING} |
        // view={none}.
        return "screen=${screen.key} | full={$fullStr} | view={$viewStr}"
    }

    /**
     * Resolve across layers in the order API > MANUAL > CONFIG; the first non-null result wins.
     * Within a layer, per-screen full-screen rules are used if present; only when the layer has
     * none for this screen do we fall back to default rules (subject to exclusion list).
     */
    private fun resolveFullScreen(
        snapshot: State,
        screen: ScreenId
    ): FullScreenOcclusion? {
        for (store in listOf(snapshot.api, snapshot.manual, snapshot.config)) {
            val result = resolveFullScreenForSource(store, screen)
            if (result != null) return result
        }
        return null
    }

    /** Same layer order and logic as [resolveFullScreen], but for view-level rules. */
    private fun resolveViewLevel(
        snapshot: State,
        screen: ScreenId
    ): ViewLevelOcclusion? {
        for (store in listOf(snapshot.api, snapshot.manual, snapshot.config)) {
            val result = resolveViewLevelForSource(store, screen)
            if (result != null) return result
        }
        return null
    }

    /** Within one layer: prefer screen-specific rules; if none for this screen, fall back to default (minus exclusion list). */
    private fun resolveFullScreenForSource(
        store: SourceStore,
        screen: ScreenId
    ): FullScreenOcclusion? {
        val screenRules = store.screenFull[screen]
        val effective = EnumMap<OcclusionType, FullScreenOcclusion>(OcclusionType::class.java)
        // Any screen-specific entry in this layer hides all of its default rules, even of other
        // types. Example: screen has AI_TEXT and the default has OVERLAY, so this layer yields
        // AI_TEXT, not OVERLAY.
        if (screenRules != null && screenRules.isNotEmpty()) {
            effective.putAll(screenRules)
        } else {
            store.defaultFull.forEach { (type, rule) ->
                if (!rule.excluded.contains(screen)) effective[type] = rule.kind
            }
        }
        // Rules of types outside FULL_PRIORITY are never returned even if stored.
        for (type in FULL_PRIORITY) {
            val result = effective[type]
            if (result != null) return result
        }
        return null
    }

    private fun resolveViewLevelForSource(
        store: SourceStore,
        screen: ScreenId
    ): ViewLevelOcclusion? {
        val screenRules = store.screenView[screen]
        val effective = EnumMap<OcclusionType, ViewLevelOcclusion>(OcclusionType::class.java)
        if (screenRules != null && screenRules.isNotEmpty()) {
            effective.putAll(screenRules)
        } else {
            store.defaultView.forEach { (type, rule) ->
                if (!rule.excluded.contains(screen)) effective[type] = rule.kind
            }
        }
        for (type in VIEW_PRIORITY) {
            val result = effective[type]
            if (result != null) return result
        }
        return null
    }

    private fun applyScreenRule(store: SourceStore, rule: ScreenRule) {
        when (val kind = rule.kind) {
            is FullScreenOcclusion -> {
                val list = store.screenFull.getOrPut(rule.screen) { EnumMap(OcclusionType::class.java) }
                // Keyed by type, so a later rule of the same type for this screen replaces the
                // earlier one; different types coexist.
                list[kind.type] = kind
            }
            is ViewLevelOcclusion -> {
                val list = store.screenView.getOrPut(rule.screen) { EnumMap(OcclusionType::class.java) }
                list[kind.type] = kind
            }
        }
    }

    private fun applyDefaultRule(store: SourceStore, rule: DefaultRule) {
        when (val kind = rule.kind) {
            is FullScreenOcclusion -> {
                // Replaces the whole rule for this type, including its exclusion set; exclusions
                // are not merged.
                store.defaultFull[kind.type] = DefaultFullRule(kind, rule.excluded)
            }
            is ViewLevelOcclusion -> {
                store.defaultView[kind.type] = DefaultViewRule(kind, rule.excluded)
            }
        }
    }

    /**
     * Atomic read-modify-write: build a new [State] from [transform], then CAS.
     * If another thread updated the state concurrently, retry so our change is applied on top.
     * This guarantees that applyFromApi, applyFromConfig, applyFromManual, and remove* are always applied and never lost.
     */
    private fun mutate(transform: (State) -> State) {
        // transform may run more than once when the CAS loses a race, so it must only read current
        // and change the fresh copies it builds; side effects there would repeat.
        while (true) {
            val current = state.get()
            val next = transform(current)
            // compareAndSet compares by reference, not data-class equality, so only a State still
            // identical to the one read is replaced.
            if (state.compareAndSet(current, next)) return
        }
    }

    /** Remove only one rule of [type] (for [screen] if set, else default). Other occlusions unchanged. */
    private fun removeRule(store: SourceStore, type: OcclusionType, screen: ScreenId?) {
        // A null screen targets the layer's default rule of that type; per-screen rules are left
        // untouched.
        if (screen != null) {
            if (isFullScreenType(type)) {
                store.screenFull[screen]?.remove(type)
                // An emptied entry is dropped so later lookups fall back to this layer's defaults
                // instead of finding an empty map.
                if (store.screenFull[screen]?.isEmpty() == true) store.screenFull.remove(screen)
            }
            if (isViewLevelType(type)) {
                store.screenView[screen]?.remove(type)
                if (store.screenView[screen]?.isEmpty() == true) store.screenView.remove(screen)
            }
        } else {
            if (isFullScreenType(type)) store.defaultFull.remove(type)
            if (isViewLevelType(type)) store.defaultView.remove(type)
        }
    }

    companion object {
        /**
         * List order is the type priority within a layer: the first type present wins.
         */
        private val FULL_PRIORITY = listOf(OcclusionType.OVERLAY, OcclusionType.BLUR, OcclusionType.AI_TEXT)
        private val VIEW_PRIORITY = listOf(OcclusionType.OCCLUDE_ALL_TEXT_FIELDS)

        /**
         * A type counts as full-screen or view-level only by being listed in the priority lists,
         * so a new type must be added there to be stored-for-removal or resolved.
         */
        private fun isFullScreenType(type: OcclusionType): Boolean = type in FULL_PRIORITY

        private fun isViewLevelType(type: OcclusionType): Boolean = type in VIEW_PRIORITY
    }
}
