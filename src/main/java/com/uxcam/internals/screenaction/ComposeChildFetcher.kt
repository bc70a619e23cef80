/*
 * Wraps a refresh of Compose data for one child view as a two-argument suspend lambda: create
 * binds a new instance to a completion, and invoke builds one and runs its body at once with a
 * success result. Refreshes are throttled through ScreenActionTracker.counter, which every
 * instance shares.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals.screenaction

import android.view.View
import android.view.ViewGroup

import com.uxcam.screenaction.tracker.ComposeTrackerHelper
import com.uxcam.screenaction.tracker.ScreenActionTracker

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class ComposeChildFetcher(private val child: View, completion: Continuation<Any?>) :
    SuspendLambda(2, completion), Function2<Any, Continuation<out Any>, Any?> {
    override fun create(
        value: Any?, completion: Continuation<*>
    ): Continuation<Unit> = ComposeChildFetcher(
        this.child, completion as Continuation<Any?>
    ) as Continuation<Unit>

    override fun invoke(
        value: Any, completion: Continuation<out Any>
    ): Any? = (this.create(
        value, completion
    ) as ComposeChildFetcher).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Compose data is refreshed only on every third call.
        if (ScreenActionTracker.counter % 3 == 0) {
            // The child must be a ViewGroup; any other view makes this cast throw
            // ClassCastException.
            ComposeTrackerHelper.fetchNewData(child as ViewGroup)
        }
        // The counter is incremented after the check, so counter values 0, 3 and 6 trigger a fetch
        // while 1, 2, 4 and 5 do not.
        ScreenActionTracker.counter += 1
        return Unit
    }
}
