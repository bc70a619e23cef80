/*
 * Packs nineteen different one-argument callbacks into one function object. The constructor stores
 * a target and a case number, and each invoke call casts the target and the argument for that
 * case. Depending on the case, it formats text, copies data into a builder or map, settles a
 * promise, dispatches a text event, or passes both values to a static helper. No state changes
 * between calls, so one instance can be invoked any number of times with different arguments.
 * SerialDescriptorImpl.toString uses case 0.
 */
package serial.descriptors

import android.graphics.drawable.Drawable
import android.view.View
import com.RNAppleAuthentication.AppleAuthenticationAndroidModule
import com.brentvatne.react.VideoManagerModule
import com.facebook.react.animated.NativeAnimatedModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArrayBuilder
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.scroll.ReactScrollViewHelper
import com.swmansion.rnscreens.CustomSearchView
import com.swmansion.rnscreens.SearchBarView
import com.swmansion.rnscreens.gamma.tabs.TabsScreen
import com.swmansion.rnscreens.gamma.tabs.image.b
import conversions.FloatConversion
import expo.modules.kotlin.classcomponent.ClassComponentBuilder
import java.lang.ref.WeakReference
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import listeners.FloatListener
import org.json.JSONObject
import signin.AppleSignInRequest
import support.AnnotationsHolder
import support.GeneratedSerialDescriptor
import textevents.TextEvent
import textinput.TextChangeHandler
import uievents.EventDispatch
import video.PlayerView

/**
 * Shared one-argument function; [caseId] selects what is done with [target] and the argument.
 */
class DescriptorCallback(
    val target: Any?,
    val caseId: Int
) : (Any?) -> Any? {

    // Unlock callback; the waiter is not kept.
    constructor(
        lock: kotlinx.coroutines.sync.d_2,
        waiter: kotlinx.coroutines.sync.b_2
    ) : this(lock, 13)

    /**
     * Each case casts target and argument to fixed types, so pairing an argument with the wrong caseId
     * throws ClassCastException. Any id outside 0–17 falls to the final branch.
     */
    override fun invoke(argument: Any?): Any? {
        // caseId is a val fixed at construction, so a given instance always takes the same branch.
        when (caseId) {
            0 -> {
                val descriptor = target as SerialDescriptorImpl
                val index = argument as Int
                // Renders one element as name, colon, element serial name: an element named id
                // whose descriptor's serialName is kotlin.Int gives "id: kotlin.Int". An index
                // outside the arrays throws ArrayIndexOutOfBoundsException.
                return descriptor.elementNames[index] + ": " + descriptor.elementDescriptors[index].serialName
            }
            1 -> {
                val holder = target as AnnotationsHolder
                val builder = argument as ClassSerialDescriptorBuilder
                // Replaces the builder's annotation list with the holder's list rather than
                // appending, so any annotations set earlier on the builder are dropped.
                builder.annotations = holder.annotations
                return Unit
            }
            2 -> {
                val descriptor = target as GeneratedSerialDescriptor
                val index = argument as Int
                // Produces the same text as case 0, but reads the element descriptor through
                // getElementDescriptor instead of an array field.
                return descriptor.elementNames[index] + ": " + descriptor.getElementDescriptor(index).serialName
            }
            3 -> {
                val request = target as AppleSignInRequest
                val result = argument as com.RNAppleAuthentication.f_2
                // The promise and the module are stored untyped on the request and cast here; each
                // matched outcome below settles this promise exactly once.
                val promise = request.promise as Promise
                when (result) {
                    is com.RNAppleAuthentication.e_2 -> {
                        // The four fields are mapped by position: a goes to code, b to id_token, c
                        // to state, and d is the raw user JSON parsed below.
                        val code = result.a
                        val idToken = result.b
                        val state = result.c
                        val userJson = result.d
                        val resultMap = Arguments.createMap()
                        resultMap.putString("code", code)
                        resultMap.putString("id_token", idToken)
                        resultMap.putString("state", state)
                        val nonce = AppleAuthenticationAndroidModule.a(request.module as AppleAuthenticationAndroidModule).f
                        // The nonce is read from the module rather than from the result, and an
                        // empty nonce leaves the key out of the map entirely.
                        if (nonce.isNotEmpty()) {
                            resultMap.putString("nonce", nonce)
                        }
                    
                        try {
                            // If userJson is malformed, or name is not an object, the JSON calls
                            // throw before the user map is attached, so any partial user data is
                            // discarded.
                            val userObj = JSONObject(userJson)
                            val userMap = Arguments.createMap()
                        
                            if (userObj.has("name")) {
                                val nameObj = userObj.getJSONObject("name")
                                val nameMap = Arguments.createMap()
                            
                                if (nameObj.has("firstName")) {
                                    nameMap.putString("firstName", nameObj.getString("firstName"))
                                }
                                if (nameObj.has("lastName")) {
                                    nameMap.putString("lastName", nameObj.getString("lastName"))
                                }
                            
                                // An empty name object adds no name entry; for example,
                                // {"name":{}} contributes nothing to the user map.
                                if (nameMap.hasKey("firstName") || nameMap.hasKey("lastName")) {
                                    userMap.putMap("name", nameMap)
                                }
                            }
                        
                            if (userObj.has("email")) {
                                userMap.putString("email", userObj.getString("email"))
                            }
                        
                            // The user map is attached only if it gained a name or an email, so a
                            // userJson of {} produces a result with no user key.
                            if (userMap.hasKey("name") || userMap.hasKey("email")) {
                                resultMap.putMap("user", userMap)
                            }
                        } catch (_: Exception) {
                            // Ignore user parsing errors, still resolve with token data
                        }
                    
                        promise.resolve(resultMap)
                    }
                    is com.RNAppleAuthentication.d_2 -> {
                        // The error code is fixed, while the rejection message is taken from the
                        // result's a field.
                        promise.reject("E_SIGNIN_FAILED_ERROR", result.a)
                    }
                    is com.RNAppleAuthentication.c_2 -> {
                        promise.reject("E_SIGNIN_CANCELLED_ERROR")
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return Unit
            }
            4 -> {
                val names = target as Set<String>
                val arrayBuilder = argument as ReadableArrayBuilder
                // Cases 4 through 10 only cast the target and the argument, pass them to a static
                // helper, and return whatever that helper returns.
                return NativeAnimatedModule.d(names, arrayBuilder)
            }
            5 -> {
                val factory = target as (ReactApplicationContext) -> Any?
                val context = argument as ReactApplicationContext
                return DefaultTurboModuleManagerDelegate.Builder.b(factory, context)
            }
            6 -> {
                val listener = target as ReactScrollViewHelper.ScrollListener
                // The view arrives only as a WeakReference, so the helper may find it already
                // cleared.
                val viewReference = argument as WeakReference<View>
                return ReactScrollViewHelper.b(listener, viewReference)
            }
            7 -> {
                val listener = target as ReactScrollViewHelper.LayoutChangeListener
                val viewReference = argument as WeakReference<View>
                return ReactScrollViewHelper.c(listener, viewReference)
            }
            8 -> {
                val searchBar = target as SearchBarView
                val searchView = argument as CustomSearchView
                return SearchBarView.b(searchBar, searchView)
            }
            9 -> {
                val tabsScreen = target as TabsScreen
                val drawable = argument as Drawable
                return b(tabsScreen, drawable)
            }
            10 -> {
                val function = target as kotlin.reflect.g_2
                val arguments = argument as Array<Any?>
                return ClassComponentBuilder.d(function, arguments)
            }
            11 -> {
                // Returning a marker when the collection is one of its own elements stops toString
                // from recursing without end; when target is null, a null argument also prints the
                // marker.
                val collection = target as kotlin.collections.AbstractCollection<*>?
                return if (argument === collection) "(this Collection)" else argument.toString()
            }
            12 -> {
                val typeReference = target as kotlin.jvm.internal.z_2
                val kTypeProjection = argument as KTypeProjection
                val variance = kTypeProjection.variance
                val type = kTypeProjection.type
                // A null variance marks a star projection, printed as *; otherwise an in or out
                // prefix is added, so an IN projection of a type shown as String becomes "in
                // String".
                return if (variance == null) {
                    "*"
                } else {
                    val reference = type as? kotlin.jvm.internal.z_2
                    // A type that is a z_2 is rendered through its a(true); any other type falls
                    // back to toString().
                    val str = reference?.a(true) ?: type.toString()
                    when (variance) {
                        KVariance.INVARIANT -> str
                        KVariance.IN -> "in $str"
                        KVariance.OUT -> "out $str"
                    }
                }
            }
            13 -> {
                // The secondary constructor selects this case and stores the lock as the target.
                val lock = target as kotlinx.coroutines.sync.d_2
                val cause = argument as Throwable?
                lock.f(null)
                return Unit
            }
            14 -> {
                val subtitleTracks = target as String
                val map = argument as WritableMap
                // Writes the target string under the subtitleTracks key, replacing any earlier
                // value under that key.
                map.putString("subtitleTracks", subtitleTracks)
                return Unit
            }
            15 -> {
                (target as FloatListener).onValue(FloatConversion.convert(argument as Float))
                return Unit
            }
            16 -> {
                val promise = target as Promise
                val player = argument as PlayerView
                // Cases 16 and 17 pass the player to static helpers; in case 17 the flag may be
                // null and is passed on unchanged.
                return VideoManagerModule.g(promise, player)
            }
            17 -> {
                val flag = target as Boolean?
                val player = argument as PlayerView
                return VideoManagerModule.a(flag, player)
            }
            else -> {
                // Every caseId outside 0 to 17, negatives included, lands here; this branch sends
                // the changed text as a TextEvent to the handler's view.
                val handler = target as TextChangeHandler
                val text = argument as String
                handler.prepare()
                val context: ThemedReactContext = handler.context
                val view: View = handler.view
                // The view id appears twice, once as the dispatch target and once inside the
                // TextEvent, next to the handler's surfaceId.
                EventDispatch.dispatch(context, view.id, TextEvent(handler.surfaceId, view.id, text))
                return Unit
            }
        }
    }
    
}
