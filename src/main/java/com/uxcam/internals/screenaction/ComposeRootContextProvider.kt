package com.uxcam.internals.screenaction

import androidx.compose.runtime.CompositionContext

/**
 * Reads, by reflection, the entries held by a composition context.
 * Yields nothing when the reflection cache is unavailable or the context is of another class.
 */
object ComposeRootContextProvider : (CompositionContext) -> Sequence<Any?> {
    override fun invoke(context: CompositionContext): Sequence<Any?> {
        val cache = ComposeCacheHolder.cache
        val contexts = if (cache != null) {
            if (!cache.compositionContextClass.isInstance(context)) {
                emptyList()
            } else {
                // A field value that is not an Iterable, including null, yields nothing instead of
                // throwing.
                cache.compositionsField.get(context) as? Iterable<Any?> ?: emptyList()
            }
        } else {
            emptyList()
        }
        return contexts.asSequence()
    }
}
