/*
 * Continuation for RadiographyFork.getScreenAction. Its fields carry the gesture, fork, gesture
 * list, iterator, result and label across suspensions, and invokeSuspend re-enters getScreenAction
 * with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals.screenaction

import com.uxcam.screenaction.compose.RadiographyFork
import com.uxcam.screenaction.models.GestureData
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of RadiographyFork.getScreenAction between resumptions.
internal class ScreenActionContinuation(
    private val owner: RadiographyFork,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    lateinit var gestureData: GestureData
    lateinit var fork: RadiographyFork
    var result: Any? = null
    var label: Int = 0

    lateinit var gestureList: MutableList<GestureData>
    lateinit var iterator: MutableIterator<Any>

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit of label is set and its lower bits are kept. The call then passes nulls for
        // the first two arguments and this object as the continuation.
        label = label or Integer.MIN_VALUE
        return owner.getScreenAction(null, null, this)
    }
}
