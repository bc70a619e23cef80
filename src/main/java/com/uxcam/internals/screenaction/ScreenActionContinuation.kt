@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals.screenaction

import com.uxcam.screenaction.compose.RadiographyFork
import com.uxcam.screenaction.models.GestureData
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of RadiographyFork.getScreenAction between resumptions.
internal class ScreenActionContinuation(
    private val fork2: RadiographyFork,
    arg1: Continuation<Any?>
) : ContinuationImpl(arg1) {
    lateinit var gestureData: GestureData
    lateinit var fork: RadiographyFork
    var result: Any? = null
    var label: Int = 0

    lateinit var gestureList: MutableList<GestureData>
    lateinit var iterator: MutableIterator<Any>

    override fun invokeSuspend(arg1: Result<Any?>): Any? {
        this.result = arg1.value
        // The high bit is set on the label before getScreenAction is re-entered with null
        // arguments. This continuation carries the state.
        label = label or Integer.MIN_VALUE
        return fork2.getScreenAction(null, null, this)
    }
}
