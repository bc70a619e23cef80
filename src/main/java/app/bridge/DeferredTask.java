/*
 * Runs one of thirty actions chosen by kind, so one Runnable class can be queued on executors and
 * posted to handlers across the app. Each case casts target and argument to the types its action
 * needs, does that one action and returns. Any kind outside 0 to 28 falls into the default
 * keyboard branch. InstallReferrerFetcher queues kind 0 on its executor, and
 * ProxyInvocationHandler posts kind 24 to an ImageReceiver's UI handler. If kind does not match
 * the object types, a ClassCastException is thrown when run executes, not at construction.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.l_2;
import androidx.core.view.p0_2;
import androidx.fragment.app.e0_2;
import androidx.media3.common.n_2;
import androidx.media3.exoplayer.w_2;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.reactnativegooglesignin.RNGoogleSigninModule;
import com.uxcam.internals.oa;
import com.uxcam.internals.wk;
import com.uxcam.internals.wl;
import com.uxcam.internals.wn;
import com.zxcpoiu.incallmanager.InCallManagerModule;

import common.ListenerDispatcher;

import drm.SessionManager;
import drm.SessionReference;

import emitter.EventEmitter;

import events.ViewEvent;

import expo.modules.adapters.react.apploader.RNHeadlessAppLoader;
import expo.modules.kotlin.activityaware.AppCompatActivityAwareHelper;
import expo.modules.kotlin.activityaware.OnActivityAvailableListener;
import expo.modules.speechrecognition.ExpoSpeechService;
import expo.modules.speechrecognition.RecognitionState;
import expo.modules.speechrecognition.SpeechRecognitionOptions;

import image.ImageReceiver;

import incall.ProximityCallback;

import keyboard.KeyboardAnimationCallback;

import loader.UriLoader;

import metrics.AnalyticsDispatcher;
import metrics.AnalyticsEvent;
import metrics.EventTimestamp;
import metrics.MetricsSessionReporter;

import proxy.ListenerInvocationHandler;

import release.ReleaseListener;

import renderer.DispatchRunnable;
import renderer.ReleaseToken;
import renderer.RendererHost;

import sensor.ProximitySensor;

import transition.KeyboardMoveEvent;

import util.BuildInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class DeferredTask implements Runnable {
    /**
     * Picks the branch in run, and fixes which types target and argument must have.
     */
    public final int kind;
    /**
     * Second operand of the chosen branch, such as a Context for kind 0, a Uri for kind 23 or a
     * Bitmap for kind 24.
     */
    public final Object argument;
    /**
     * Object the branch acts on, cast to the kind's expected type only inside run.
     */
    public final Object target;

    /**
     * Parameters come in the order kind, target, argument; callers such as InstallReferrerFetcher
     * pass themselves as target.
     */
    public DeferredTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Builds the install referrer client and starts its connection through reflection.
                Object[] connectionArgs = new Object[1];
                // Runs on the fetcher's single-thread executor rather than the caller's thread,
                // and reaches the client only through the Class objects the fetcher resolved in
                // its static block.
                InstallReferrerFetcher fetcher = (InstallReferrerFetcher) this.target;
                Object[] builderArgs = {(Context) this.argument};
                try {
                    Class clientClass = InstallReferrerFetcher.installReferrerClientClass;
                    // newBuilder is static, so it is invoked with a null receiver; the built
                    // client is stored on the fetcher before the listener is created.
                    Object builder = clientClass.getMethod("newBuilder", Context.class).invoke(null, builderArgs);
                    fetcher.referrerClient = builder.getClass().getMethod("build", null).invoke(builder, null);
                    Class[] parameterTypes = new Class[1];
                    Class[] interfaces = new Class[1];
                    Class listenerClass = InstallReferrerFetcher.installReferrerListenerClass;
                    interfaces[0] = listenerClass;
                    ClassLoader classLoader = listenerClass.getClassLoader();
                    parameterTypes[0] = listenerClass;
                    // A dynamic proxy implements the listener interface, so connection callbacks
                    // reach ListenerInvocationHandler with mode 2 and this fetcher; the proxy is
                    // kept on the fetcher next to the client.
                    fetcher.referrerListenerProxy = Proxy.newProxyInstance(classLoader, interfaces, new ListenerInvocationHandler(fetcher, 2));
                    // parameterTypes holds the listener class, so getMethod resolves the
                    // startConnection overload that takes the listener.
                    Method startConnection = clientClass.getMethod("startConnection", parameterTypes);
                    Object client = fetcher.referrerClient;
                    connectionArgs[0] = fetcher.referrerListenerProxy;
                    startConnection.invoke(client, connectionArgs);
                } catch (Exception e) {
                    // Any reflective failure is logged and swallowed, including an exception
                    // thrown inside an invoked method and wrapped as InvocationTargetException;
                    // referrerClient may then stay null, or be set without a started connection.
                    System.err.println("RNInstallReferrerClient exception. getInstallReferrer will be unavailable: "
                            + e.getMessage());
                    e.printStackTrace(System.err);
                }
                return;
            }
            // Kinds 1 to 11, 20, 21 and 25 pass target and argument unchanged to methods on the
            // named classes; what they do lies in those methods.
            case 1:
                com.uxcam.internals.a_2.a((e0_2) this.target, (com.uxcam.internals.a_2) this.argument);
                return;
            case 2:
                ((oa) this.target).b((ArrayList) this.argument);
                return;
            case 3:
                ((wn) this.target).a((wl) this.argument);
                return;
            case 4:
                ((wn) this.target).a((wk) this.argument);
                return;
            // Kind 5 sends the argument string to the same target type as kinds 3 and 4, together
            // with a fixed message.
            case 5:
                ((wn) this.target).a((String) this.argument, "Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)");
                return;
            case 6:
                RNHeadlessAppLoader.b((ReactHost) this.target, (String) this.argument);
                return;
            case 7:
                AppCompatActivityAwareHelper.a((AppCompatActivityAwareHelper) this.target, (l_2) this.argument);
                return;
            case 8:
                AppCompatActivityAwareHelper.b((OnActivityAvailableListener) this.target, (l_2) this.argument);
                return;
            case 9:
                ExpoSpeechService.c((ExpoSpeechService) this.target, (SpeechRecognitionOptions) this.argument);
                return;
            case 10:
                ExpoSpeechService.b((ExpoSpeechService) this.target, (RecognitionState) this.argument);
                return;
            case 11:
                MessageQueueThreadImpl.b((SimpleSettableFuture) this.target, (Callable) this.argument);
                return;
            case 12: {
                io.invertase.notifee.d_2 emitterTarget = (io.invertase.notifee.d_2) this.target;
                ReactContext reactContext = (ReactContext) this.argument;
                // Holds the pending list's monitor for the whole replay, so code that also locks
                // it cannot change the list mid-loop; every queued entry goes to the given
                // context, and this branch leaves the list uncleared.
                synchronized (emitterTarget.a) {
                    for (io.invertase.notifee.c_2 pendingEvent : (ArrayList<io.invertase.notifee.c_2>) emitterTarget.a) {
                        emitterTarget.c(reactContext, pendingEvent);
                    }
                }
                return;
            }
            // Kinds 13 to 17 each pass one android.media.metrics object to the matching report
            // method of the reporter's playback session; these classes exist only from API 31.
            case 13: {
                MetricsSessionReporter reporter = (MetricsSessionReporter) this.target;
                TrackChangeEvent event = (TrackChangeEvent) this.argument;
                reporter.playbackSession.reportTrackChangeEvent(event);
                return;
            }
            case 14: {
                MetricsSessionReporter reporter = (MetricsSessionReporter) this.target;
                NetworkEvent event = (NetworkEvent) this.argument;
                reporter.playbackSession.reportNetworkEvent(event);
                return;
            }
            case 15: {
                MetricsSessionReporter reporter = (MetricsSessionReporter) this.target;
                PlaybackErrorEvent event = (PlaybackErrorEvent) this.argument;
                reporter.playbackSession.reportPlaybackErrorEvent(event);
                return;
            }
            case 16: {
                MetricsSessionReporter reporter = (MetricsSessionReporter) this.target;
                PlaybackMetrics metrics = (PlaybackMetrics) this.argument;
                reporter.playbackSession.reportPlaybackMetrics(metrics);
                return;
            }
            case 17: {
                MetricsSessionReporter reporter = (MetricsSessionReporter) this.target;
                PlaybackStateEvent event = (PlaybackStateEvent) this.argument;
                reporter.playbackSession.reportPlaybackStateEvent(event);
                return;
            }
            case 18: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.target;
                String message = (String) this.argument;
                w_2 player = (w_2) dispatcher.listener;
                int sdkLevel = BuildInfo.sdkLevel;
                AnalyticsDispatcher analytics = player.a.v;
                // The same timestamp is given to sendEvent and stored in the AnalyticsEvent, so
                // the dispatch and the event payload carry one time.
                EventTimestamp eventTime = analytics.currentEventTime();
                analytics.sendEvent(eventTime, 1012, new AnalyticsEvent(eventTime, message, 3));
                return;
            }
            case 19: {
                ReleaseListener releaseListener = (ReleaseListener) this.target;
                ReleaseToken token = (ReleaseToken) this.argument;
                ListenerDispatcher dispatcher = ((RendererHost) releaseListener.owner).eventDispatcher;
                Handler handler = (Handler) dispatcher.handler;
                // The token is reposted to the renderer host's event handler as DispatchRunnable
                // mode 1; with no handler it is dropped and nothing is dispatched.
                if (handler != null) {
                    handler.post(new DispatchRunnable(dispatcher, token, 1));
                }
                return;
            }
            case 20:
                DevLoadingModule.a((DevLoadingModule) this.target, (String) this.argument);
                return;
            case 21:
                RNGoogleSigninModule.a((RNGoogleSigninModule) this.target, (Activity) this.argument);
                return;
            case 22: {
                SessionReference reference = (SessionReference) this.target;
                n_2 format = (n_2) this.argument;
                SessionManager manager = reference.manager;
                // A session is acquired only while the manager has at least one active holder and
                // this reference is not released; otherwise the format is ignored and nothing is
                // registered.
                if (manager.activeCount != 0 && !reference.released) {
                    Looper looper = manager.playbackLooper;
                    // Fails with NullPointerException before any acquisition if the playback
                    // looper was never set.
                    Objects.requireNonNull(looper);
                    reference.session = manager.acquireSession(looper, reference.dispatcher, format, false);
                    // The reference joins the manager's list only after acquireSession returns
                    // without throwing.
                    manager.references.add(reference);
                }
                return;
            }
            case 23: {
                UriLoader uriLoader = (UriLoader) this.target;
                Uri uri = (Uri) this.argument;
                // pending is reset before load runs, so this deferred request counts as used even
                // if load throws.
                uriLoader.pending = false;
                uriLoader.load(uri);
                return;
            }
            case 24:
                // Receives the bitmap that ProxyInvocationHandler took from an onImageAvailable
                // call and posted through the receiver's UI handler.
                ImageReceiver.deliverBitmap((ImageReceiver) this.target, (Bitmap) this.argument);
                return;
            case 25: {
                InCallManagerModule module = (InCallManagerModule) this.target;
                InCallManagerModule.a((ReactApplicationContext) this.argument, module);
                return;
            }
            case 26: {
                ProximityCallback callback = (ProximityCallback) this.target;
                InCallManagerModule module = (InCallManagerModule) this.argument;
                ProximitySensor proximitySensor = callback.proximitySensor;
                // The monitor is refreshed before near is read, so the module is given the
                // sensor's state as of this run.
                proximitySensor.monitor.refresh();
                module.onProximitySensorChangedState(proximitySensor.near);
                return;
            }
            case 27:
                ((EventDispatcher) this.target).dispatchEvent((ViewEvent) this.argument);
                return;
            case 28:
                ((EditText) this.target).removeTextChangedListener((TextWatcher) this.argument);
                return;
            // Handles any kind outside 0 to 28 as the end of a keyboard animation. It first stores
            // the final height and visibility. A skipped animation is then silently consumed, and
            // any other one emits keyboardDidShow or keyboardDidHide, an end move event and a
            // finish for the view.
            default: {
                KeyboardAnimationCallback callback = (KeyboardAnimationCallback) this.target;
                p0_2 animation = (p0_2) this.argument;
                double keyboardHeight = callback.getKeyboardHeight();
                View view = callback.view;
                ThemedReactContext context = callback.context;
                // Visibility is recomputed and stored before the event name and progress are
                // chosen, so both reflect the finished state.
                callback.keyboardVisible = callback.computeKeyboardVisible();
                callback.lastKeyboardHeight = keyboardHeight;
                HashSet skippedAnimations = callback.skippedAnimations;
                if (skippedAnimations.contains(animation)) {
                    callback.duration = 0;
                    // A mark suppresses only one end event: removing it lets a later end of the
                    // same animation object report normally.
                    skippedAnimations.remove(animation);
                } else {
                    EventEmitter.sendEvent(context, "KeyboardController::".concat(!callback.keyboardVisible ? "keyboardDidHide" : "keyboardDidShow"),
                            callback.createEventData(keyboardHeight));
                    // Progress is 1.0 when the keyboard ended visible and 0.0 when hidden; the
                    // duration sent is the current value, zeroed just after.
                    EventEmitter.dispatchEvent(context, view.getId(),
                            new KeyboardMoveEvent(callback.surfaceId, view.getId(), KeyboardMoveEvent.END_EVENT, keyboardHeight,
                                    !callback.keyboardVisible ? 0.0 : 1.0, callback.duration, callback.targetTag));
                    // Zeroing after sending keeps the next end event from reusing this animation's
                    // duration.
                    callback.duration = 0;
                    EventEmitter.finishEvent(context, view.getId());
                }
                return;
            }
        }
    }
}
