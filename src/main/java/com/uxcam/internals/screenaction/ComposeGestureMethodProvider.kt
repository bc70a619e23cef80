/*
 * Resolves the helper's gesture method as a reflected Method, returning null instead of throwing
 * when the lookup fails.
 */
package com.uxcam.internals.screenaction

import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenaction.tracker.ComposeTrackerHelper
import com.uxcam.screenaction.tracker.ComposeTrackerInvoker
import java.lang.reflect.Method

/**
 * Looks up ComposeTrackerHelper's getComposeScreenActionOnGesture method by reflection,
 * or null if it is unavailable.
 */
object ComposeGestureMethodProvider : () -> Method? {
    override fun invoke(): Method? {
        return ComposeTrackerInvoker.runCatching {
            // The parameter types must match the declared signature exactly, with a primitive
            // boolean rather than a boxed one, or getDeclaredMethod throws NoSuchMethodException,
            // which runCatching turns into null.
            ComposeTrackerHelper.javaClass.getDeclaredMethod(
                "getComposeScreenActionOnGesture",
                String::class.java,
                ViewRootData::class.java,
                GestureData::class.java,
                Boolean::class.javaPrimitiveType,
                Function1::class.java
            )
        }.getOrNull()
    }
}
