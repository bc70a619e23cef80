/*
 * Suspend lambda that hands window roots to a ScreenActionTracker. create makes a new instance
 * with the same root list and tracker bound to a completion, and invoke builds one and runs its
 * body with a success result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals.screenaction

import android.view.ViewGroup
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenaction.tracker.ScreenActionTracker
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class ViewRootLooper(
    private val viewRoots: ArrayList<ViewRootData>,
    private val tracker: ScreenActionTracker,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion), Function2<Any, Continuation<out Any>, Any?> {
    override fun create(
        value: Any?, completion: Continuation<*>
    ): Continuation<Unit> = ViewRootLooper(
        this.viewRoots,
        this.tracker,
        completion as Continuation<Any?>
    ) as Continuation<Unit>

    override fun invoke(
        value: Any, completion: Continuation<out Any>
    ): Any? = (this.create(
        value, completion
    ) as ViewRootLooper).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result is rethrown before any root is visited.
        result.getOrThrow()
        for (viewRoot in viewRoots) {
            val view = viewRoot.view
            // Roots whose view is not a ViewGroup are skipped; the rest reach startLoop in list
            // order.
            if (view is ViewGroup) {
                tracker.startLoop(view)
            }
        }
        return Unit
    }
}
