/*
 * Runs one deferred task by switching on an integer kind and casting the stored target to the type
 * that case expects. Each kind must therefore be paired with a target of the matching type, or the
 * cast throws ClassCastException. Most kinds forward to a single call on the target. The larger
 * inline cases do four jobs: advance spring motions by one frame, decide whether a
 * constraint-gated worker starts its delegate, release a surface pair, and run a clearing
 * statement inside a transaction. Private helpers hold the bodies for kind 19, kind 24, and every
 * unlisted kind.
 */
package app.runnables

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import android.view.Choreographer
import android.view.View

import androidx.emoji2.text.q_2
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.H_2
import androidx.media3.exoplayer.e0_2
import androidx.media3.exoplayer.w_2
import androidx.media3.exoplayer.z_2
import androidx.room.o_2
import androidx.viewpager2.widget.n_2
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.workers.ConstraintTrackingWorker

import animation.FrameLoop
import animation.ScaleChangeListener
import animation.SpringMotion

import app.notifee.core.Notifee

import com.facebook.appevents.suggestedevents.ViewObserver
import com.swmansion.gesturehandler.react.RNGestureHandlerModule
import com.swmansion.rnscreens.gamma.stack.host.StackContainer

import compat.PlatformCompat

import delayed.DelayedAction

import dispatch.PairDispatchRunnable

import gesture.DelayedGesture
import gesture.DragGesture
import gesture.FlingGesture
import gesture.HoldGesture
import gesture.PressGesture

import gesturehost.GestureHost

import jobs.JobRunnable

import logging.LogTags

import media.EventDispatcher
import media.ListenerEvent
import media.MediaLog

import model.ConstraintTracker
import model.Repository

import pdf.HtmlToPdfConverter

import playback.ReceiverBinding
import playback.SurfaceOwner

import refresh.PendingCounter
import refresh.RefreshHost

import scheduler.TaskScheduler

import storage.ReleaseListener

import streams.StreamUtils

import support.ClearStatement
import support.FontFiles
import support.RecordsDao

import sync.SyncJob

import typeface.TypefaceProvider

import util.HashCombiner

import workers.FailureResult
import workers.RetryResult
import workers.WorkLogger
import workers.WorkerCreator

import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream

import kotlin.collections.u_2

// Runs one of several posted tasks on the target, selected by kind.
class DispatchRunnable(
    val target: Any,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Builds EXACTLY measure specs from the holder's current width and height, then
                // lays it out at its current bounds. This forces a measure and layout pass without
                // changing its size.
                val holder = target as n_2
                holder.measure(
                    View.MeasureSpec.makeMeasureSpec(holder.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(holder.height, View.MeasureSpec.EXACTLY),
                )
                holder.layout(holder.left, holder.top, holder.right, holder.bottom)
            }

            1 -> (target as FunctionPredicate).setDidSetInitialIndex(true)
            2 -> (target as RefreshHost).refresher.refresh()
            3 -> (target as PendingCounter).pending--
            4 -> {
                val owner = target as SurfaceOwner
                val surface = owner.surface
                // Each listener's a.J1 is called with null only when a surface exists, and before
                // anything is released. Both fields are nulled afterwards, so a second run of this
                // case finds nothing to release.
                if (surface != null) {
                    for (listener in owner.listeners as CopyOnWriteArrayList<w_2>) {
                        listener.a.J1(null)
                    }
                }
                val surfaceTexture = owner.surfaceTexture
                surfaceTexture?.release()
                surface?.release()
                owner.surfaceTexture = null
                owner.surface = null
            }

            5 -> (target as DelayedGesture).onDelayElapsed()
            6 -> (target as PressGesture).onTimeout()
            7 -> (target as HoldGesture).activate(false)
            8 -> (target as FlingGesture).activate(false)
            9 -> (target as DragGesture).onHoldElapsed()
            10 -> RNGestureHandlerModule.a(target as RNGestureHandlerModule)
            11 -> {
                val callback = (target as GestureHost).activeGesture
                // Only an active gesture whose state equals 2 is activated and ended. A null
                // gesture or any other state makes this case do nothing.
                if (callback != null && callback.state == 2) {
                    callback.activate(false)
                    callback.end()
                }
            }

            12 -> StackContainer.l(target as StackContainer)
            13 -> {
                // The frame is driven on the loop reached through the target's owner, not on the
                // target itself.
                val loop = (target as FrameLoop).owner.loop as FrameLoop
                val frameTime = SystemClock.uptimeMillis()
                val callbacks = loop.callbacks
                // frameTime is stored as each motion's lastFrameTime, while currentTime is only
                // compared against start delays.
                val currentTime = SystemClock.uptimeMillis()
                var index = 0
                // The size is re-read on every pass and null entries are skipped rather than
                // removed here. Indexes therefore stay stable while motions run; compaction waits
                // until after the loop.
                while (index < callbacks.size) {
                    val motion = callbacks[index] as SpringMotion?
                    index++
                    if (motion == null) continue
                    val delays = loop.delays
                    val delay = delays.get(motion) as Long?
                    if (delay != null) {
                        // Skipped until its start time has passed.
                        if (delay >= currentTime) continue
                        delays.remove(motion)
                    }
                    val lastTime = motion.lastFrameTime
                    // A lastFrameTime of zero marks a motion's first frame. That frame records the
                    // time and applies the current value without stepping the spring.
                    if (lastTime == 0L) {
                        motion.lastFrameTime = frameTime
                        motion.applyValue(motion.value)
                    } else {
                        motion.lastFrameTime = frameTime
                        val scale = SpringMotion.currentHandler().durationScale
                        // Elapsed time is divided by the duration scale, so 16 ms at scale 0.5
                        // becomes 32 ms. A scale of 0 uses Int.MAX_VALUE instead of dividing by
                        // zero.
                        val deltaTime = if (scale == 0.0F) Int.MAX_VALUE.toLong() else ((frameTime - lastTime) / scale).toLong()
                        val finished: Boolean
                        // A skip first adopts any pending target, then snaps to the final position
                        // with zero velocity and finishes on this frame.
                        if (motion.skipToEnd) {
                            val pending = motion.pendingPosition
                            // Float.MAX_VALUE is the marker for no pending target, and it is
                            // restored once the target is taken.
                            if (pending != Float.MAX_VALUE) {
                                motion.spring.finalPosition = pending.toDouble()
                                motion.pendingPosition = Float.MAX_VALUE
                            }
                            motion.value = motion.spring.finalPosition.toFloat()
                            motion.velocity = 0.0F
                            motion.skipToEnd = false
                            finished = true
                        } else {
                            if (motion.pendingPosition != Float.MAX_VALUE) {
                                // Half the step towards the old target, then half towards the new one.
                                val spring = motion.spring
                                // Integer halving can drop a millisecond: a deltaTime of 33 runs
                                // two steps of 16.
                                val halfDelta = deltaTime / 2L
                                val midState = spring.update(motion.value.toDouble(), motion.velocity.toDouble(), halfDelta)
                                val nextSpring = motion.spring
                                nextSpring.finalPosition = motion.pendingPosition.toDouble()
                                motion.pendingPosition = Float.MAX_VALUE
                                val endState = nextSpring.update(midState.value.toDouble(), midState.velocity.toDouble(), halfDelta)
                                motion.value = endState.value
                                motion.velocity = endState.velocity
                            } else {
                                val state = motion.spring.update(motion.value.toDouble(), motion.velocity.toDouble(), deltaTime)
                                motion.value = state.value
                                motion.velocity = state.velocity
                            }
                            // The value is clamped into [minValue, maxValue] before the rest
                            // check, so a motion held at a bound still compares that bound with
                            // the final position.
                            motion.value = Math.max(motion.value, motion.minValue)
                            motion.value = Math.min(motion.value, motion.maxValue)
                            val position = motion.value
                            val velocity = motion.velocity
                            val spring = motion.spring
                            // The motion settles only when the speed and the distance to the final
                            // position are both below their thresholds. For example, velocity 0.5
                            // against threshold 1 with distance 3 against threshold 0.1 keeps
                            // running. The negated < comparisons count a NaN as not settled.
                            if (!(Math.abs(velocity) < spring.velocityThreshold) ||
                                !(Math.abs(position - spring.finalPosition.toFloat()) < spring.valueThreshold)
                            ) {
                                finished = false
                            } else {
                                motion.value = motion.spring.finalPosition.toFloat()
                                motion.velocity = 0.0F
                                finished = true
                            }
                        }
                        // This clamp runs again for the skip path as well. Because max is applied
                        // last, minValue wins if the bounds cross.
                        motion.value = Math.min(motion.value, motion.maxValue)
                        motion.value = Math.max(motion.value, motion.minValue)
                        motion.applyValue(motion.value)
                        if (finished) {
                            // finish is called only after the final value has been applied, so
                            // finish observers see the settled value.
                            motion.finish(false)
                        }
                    }
                }
                if (loop.listDirty) {
                    // Walking backwards keeps removeAt from shifting entries that have not been
                    // visited yet.
                    for (position in callbacks.size - 1 downTo 0) {
                        if (callbacks[position] == null) {
                            callbacks.removeAt(position)
                        }
                    }
                    // Once no callbacks remain on API 33 or later, the duration-scale listener is
                    // unregistered and its slot cleared.
                    if (callbacks.size == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val slot = loop.scaleListenerSlot
                        ValueAnimator.unregisterDurationScaleChangeListener(slot.listener as ScaleChangeListener)
                        slot.listener = null
                    }
                    loop.listDirty = false
                }
                // The next frame is posted only while callbacks remain, so the loop stops by
                // itself once every motion is gone.
                if (callbacks.size > 0) {
                    val choreographerRef = loop.choreographerRef
                    val frameRunnable = loop.frameRunnable
                    (choreographerRef.choreographer as Choreographer).postFrameCallback(DispatchFrameCallback(frameRunnable, 1))
                }
            }

            14 -> {
                val worker = target as ConstraintTrackingWorker
                if (worker.future.a is androidx.work.impl.utils.futures.a_2) return
                // The delegate class name is read from the worker's input. When it is missing or
                // empty, an error is logged and the work fails.
                val className = worker.b.b.b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
                val log = WorkLogger.get()
                if (className.isNullOrEmpty()) {
                    log.error(LogTags.TAG, "No worker to delegate to.")
                    val future = worker.future
                    future.h(FailureResult())
                } else {
                    val context = worker.applicationContext
                    val params = worker.e
                    val delegate = WorkerCreator.create(context, className, params)
                    worker.delegate = delegate
                    // A null delegate from the creator also fails the work, but this failure is
                    // logged at debug level.
                    if (delegate == null) {
                        log.debug(LogTags.TAG, "No worker to delegate to.")
                        val future = worker.future
                        future.h(FailureResult())
                    } else {
                        val workManager = WorkManagerImpl.getInstance(context)
                        val workSpecDao = workManager.c.u()
                        // The spec is looked up by the id string from worker.b.a. If no spec is
                        // found, the work fails without starting the delegate.
                        val workSpec = workSpecDao.findById(worker.b.a.toString())
                        if (workSpec == null) {
                            val future = worker.future
                            future.h(FailureResult())
                        } else {
                            val trackers = workManager.trackers
                            // Constraints are tracked for this one spec only. If they are met, the
                            // delegate starts; otherwise a retry is requested.
                            val workConstraintsTracker = ConstraintTracker(trackers, worker)
                            val workSpecs = u_2.b(workSpec)
                            workConstraintsTracker.replace(workSpecs)
                            if (workConstraintsTracker.allConstraintsMet(worker.b.a.toString())) {
                                log.debug(LogTags.TAG, "Constraints met for delegate $className")
                                try {
                                    val started = worker.delegate
                                    val innerFuture = started!!.startWork()
                                    // The pair runnable with kind 8 is attached to the delegate's
                                    // future and runs on the executor taken from worker.b.c.
                                    innerFuture.addListener(PairDispatchRunnable(8, worker, innerFuture), worker.b.c)
                                } catch (throwable: Throwable) {
                                    val tag = LogTags.TAG
                                    val msg = HashCombiner.concat(
                                        "Delegated worker ",
                                        className,
                                        " threw exception in startWork.",
                                    )
                                    // The stack trace is logged only at debug verbosity or lower.
                                    if (log.level <= Log.DEBUG) {
                                        Log.d(tag, msg, throwable)
                                    }
                                    // When startWork throws, the g flag is read under the f lock.
                                    // If g is set the work retries; otherwise it fails.
                                    synchronized(worker.f) {
                                        val future = worker.future
                                        if (worker.g) {
                                            log.debug(tag, "Constraints were unmet, Retrying.")
                                            future.h(RetryResult())
                                        } else {
                                            future.h(FailureResult())
                                        }
                                    }
                                }
                            } else {
                                log.debug(LogTags.TAG, "Constraints not met for delegate $className. Requesting retry.")
                                val future = worker.future
                                future.h(RetryResult())
                            }
                        }
                    }
                }
            }

            15 -> {
                val activityIntent = target as Intent
                // The activity is started from the context returned by Notifee.getContext with the
                // intent exactly as stored.
                Notifee.getContext().startActivity(activityIntent)
            }

            16 -> {
                val dao = (target as ReleaseListener).dao as RecordsDao
                val database = dao.database as o_2
                // The statement is acquired before c and returned in the finally block after j, so
                // it is handed back even when execute throws. n runs only when execute returns
                // normally.
                database.b()
                val deleteStatement = dao.clearStatement as ClearStatement
                val statement = deleteStatement.a()
                database.c()
                try {
                    statement.execute()
                    database.n()
                } finally {
                    database.j()
                    deleteStatement.c(statement)
                }
            }

            17 -> {
                val task = target as SyncJob
                (task.scheduler as TaskScheduler).schedule(JobRunnable(task, 10))
            }

            18 -> ViewObserver.a(target as ViewObserver)
            19 -> loadFontMetadata()
            20 -> ProcessLifecycleOwner.a(target as ProcessLifecycleOwner)
            21 -> {
                val handler = target as ReceiverBinding
                (handler.context as Context).unregisterReceiver(handler.receiver as androidx.media3.exoplayer.a_2)
            }

            22 -> {
                val client = target as androidx.media3.exoplayer.a_2
                if (client.c.a) {
                    client.a.a.N1(3, false)
                }
            }

            23 -> {
                val manager = target as z_2
                val sessionState = manager.X
                val context = manager.f
                // A new audio session id is written into the session state before the event
                // carries it. The event is posted only while the dispatcher's looper thread is
                // alive, and it is dropped otherwise.
                val sessionId = PlatformCompat.audioManager(context).generateAudioSessionId()
                sessionState.f = sessionId
                val event = ListenerEvent(sessionState, sessionId, 0)
                val dispatcher = sessionState.c as EventDispatcher
                if (dispatcher.handler.looper.thread.isAlive) {
                    dispatcher.post(event)
                }
            }

            24 -> executeExoPlaybackInternal()
            25 -> (target as DelayedAction).perform()
            26 -> {
                val converter = target as HtmlToPdfConverter
                // The 30000 ms in this message is fixed text and is not read from any timeout
                // value here.
                Log.w("HtmlToPdf", "PDF conversion timed out after 30000ms")
                val pending = converter.pendingPromise
                // A pending promise is rejected with a timeout code when one exists. cleanup runs
                // in either case.
                if (pending != null) {
                    pending.reject("PDF_CONVERSION_TIMEOUT", "PDF conversion timed out")
                }
                converter.cleanup()
            }

            // Both stream cases close quietly, so a failing close does not escape run.
            27 -> StreamUtils.closeQuietly(target as InputStream)
            28 -> StreamUtils.closeQuietly(target as ZipInputStream)
            else -> drawFrame()
        }
    }

    /**
     * Builds a kind 24 runnable whose target is the player, which routes run to
     * executeExoPlaybackInternal.
     */
    constructor(handler: H_2, player: e0_2) : this(player, 24)

    private fun drawFrame() {
        val drawable = target as com.airbnb.lottie.t_2
        val lock = drawable.x1
        // Returns without touching the lock when no renderer is set.
        val renderer = drawable.r ?: return
        try {
            lock.acquire()
            // The progress comes from drawable.b and is applied while the lock is held. An
            // InterruptedException ends the frame silently.
            renderer.setProgress(drawable.b.a())
        } catch (interrupted: InterruptedException) {
        } finally {
            lock.release()
        }
    }

    private fun executeExoPlaybackInternal() {
        val player = target as e0_2
        try {
            // Only waits for the message's lock.
            synchronized(player) {}
            try {
                // a(true) runs in the finally block whether or not delivery succeeds. An
                // ExoPlaybackException is then logged and rethrown wrapped in a RuntimeException.
                player.a.c(player.c, player.d)
            } finally {
                player.a(true)
            }
        } catch (playback: ExoPlaybackException) {
            MediaLog.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", playback)
            throw RuntimeException(playback)
        }
    }

    private fun loadFontMetadata() {
        val core = target as q_2
        // The h field is checked under the d lock. When it is null, nothing is fetched and a() is
        // not called.
        synchronized(core.d) {
            if (core.h == null) {
                return
            }
        }
        val cause: Throwable
        try {
            val fontInfo = core.b()
            val resultCode = fontInfo.resultCode
            // Result code 2 first waits for the lock. Like every nonzero code, it then throws, so
            // only 0 goes on to build metadata.
            if (resultCode == 2) {
                // Only waits for the loader's lock.
                synchronized(core.d) {}
            }
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadata = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                // The trace sections nest, and each endSection sits in its own finally block, so
                // begin and end stay paired even when a step throws.
                Trace.beginSection(PlatformCompat.sectionName("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    TypefaceProvider.impl.createFromFontInfo(core.a, arrayOf(fontInfo), 0)
                } finally {
                    Trace.endSection()
                }
                val fontBuffer = FontFiles.mapFile(core.a, fontInfo.uri)
                // A failed file mapping and a null typeface both fail with the same message.
                if (fontBuffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    // The new Repository is the value of this try expression and becomes metadata.
                    Repository(typeface, androidx.media3.session.legacy.b_2.S(fontBuffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(core.d) {
                // onLoaded and onFailed are both called under the d lock and only if h is still
                // set at that point. a() then runs after either outcome.
                core.h?.onLoaded(metadata)
            }
            core.a()
            return
        } catch (throwable: Throwable) {
            // Any throwable from fetching, building the typeface, mapping the file or creating the
            // repository is kept and reported through onFailed.
            cause = throwable
        }
        synchronized(core.d) {
            core.h?.onFailed(cause)
        }
        core.a()
    }
}
