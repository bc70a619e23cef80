/*
 * Predicate that is true only when an item's exact runtime class equals expectedClass.clazz; null
 * and subclass instances never match.
 */
package com.uxcam.internals.screenaction

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ExpectedClassMatcher(private val expectedClass: ComposeCacheEntry) :
    Lambda<Boolean>(1), Function1<Any?, Boolean> {
    override fun invoke(item: Any?): Boolean {
        return item != null && item.javaClass == expectedClass.clazz
    }
}
