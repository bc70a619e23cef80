/*
 * Runs one collection step as a suspendable two-argument function. It asks the fork for the
 * compose screen action at one view-tree node under the gesture, and appends any result to a list
 * it shares with whoever created it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals.screenaction

import com.uxcam.screenaction.compose.RadiographyFork
import com.uxcam.screenaction.models.GestureData
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class NodeScreenActionCollector(
    private val fork: RadiographyFork,
    private val node: ViewTreeNode,
    private val gestureData: GestureData,
    private val resultList: MutableList<ComposeScreenAction>,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion), Function2<Any, Continuation<out Any>, Any?> {
    /**
     * Each run uses a fresh copy that shares the same node, gesture and result list.
     */
    override fun create(
        value: Any?, completion: Continuation<*>
    ): Continuation<Unit> = NodeScreenActionCollector(
        this.fork,
        this.node,
        this.gestureData,
        this.resultList,
        completion as Continuation<Any?>
    ) as Continuation<Unit>

    /**
     * Each call builds a copy bound to the given continuation and runs its body at once, resuming
     * with Unit.
     */
    override fun invoke(
        value: Any, completion: Continuation<out Any>
    ): Any? = (this.create(
        value, completion
    ) as NodeScreenActionCollector).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure passed in on resumption is rethrown before any work is done.
        result.getOrThrow()
        // The body never suspends: the caller gets the list's add result when an action is found,
        // and null otherwise.
        val screenAction = fork.getComposeScreenAction(this.node, gestureData)
        if (screenAction != null)
            // Returns the add result. A null action adds nothing and yields null.
            return resultList.add(screenAction)
        else {
            return null
        }
    }
}
