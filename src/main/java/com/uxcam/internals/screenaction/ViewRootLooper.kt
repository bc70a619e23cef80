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
    arg1: Continuation<Any?>
) : SuspendLambda(2, arg1), Function2<Any, Continuation<out Any>, Any?> {
    override fun create(
        arg1: Any?, arg2: Continuation<*>
    ): Continuation<Unit> = ViewRootLooper(
        this.viewRoots,
        this.tracker,
        arg2 as Continuation<Any?>
    ) as Continuation<Unit>

    /**
     * Each invoke builds a fresh instance and runs it at once. The first argument is ignored.
     */
    override fun invoke(
        arg1: Any, arg2: Continuation<out Any>
    ): Any? = (this.create(
        arg1, arg2
    ) as ViewRootLooper).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(arg1: Result<Any?>): Any? {
        arg1.getOrThrow()
        // Roots whose view is not a ViewGroup are skipped. The rest start tracking in list order.
        for (viewRoot in viewRoots) {
            val view = viewRoot.view
            if (view is ViewGroup) {
                tracker.startLoop(viewRoot.view as ViewGroup)
            }
        }
        return Unit
    }
}
