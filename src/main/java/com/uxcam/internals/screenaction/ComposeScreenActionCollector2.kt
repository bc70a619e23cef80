@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals.screenaction

import com.uxcam.screenaction.compose.RadiographyFork
import com.uxcam.screenaction.models.GestureData
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class ComposeScreenActionCollector2(
    private val fork: RadiographyFork,
    private val node: ViewTreeNode,
    private val gestureData: GestureData,
    private val resultList: MutableList<ComposeScreenAction>,
    arg1: Continuation<Any?>
) : SuspendLambda(2, arg1), Function2<Any, Continuation<out Any>, Any?> {
    /**
     * Each run uses a fresh copy that shares the same node, gesture and result list.
     */
    override fun create(
        arg1: Any?, arg2: Continuation<*>
    ): Continuation<Unit> = ComposeScreenActionCollector2(
        this.fork,
        this.node,
        this.gestureData,
        this.resultList,
        arg2 as Continuation<Any?>
    ) as Continuation<Unit>

    override fun invoke(
        arg1: Any, arg2: Continuation<out Any>
    ): Any? = (this.create(
        arg1, arg2
    ) as ComposeScreenActionCollector2).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(arg1: Result<Any?>): Any? {
        // A failure passed in on resumption is rethrown before any work is done.
        arg1.getOrThrow()
        val screenAction = fork.getComposeScreenAction(this.node, gestureData)
        if (screenAction != null)
            // Returns the add result. A null action adds nothing and yields null.
            return resultList.add(screenAction)
        else {
            return null
        }
    }
}
