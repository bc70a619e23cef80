package expo.modules.filesystem

import com.brentvatne.react.VideoManagerModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor
import expo.modules.filesystem.unifiedfile.JavaFile
import expo.modules.filesystem.unifiedfile.UnifiedFileInterface
import expo.modules.kotlin.classcomponent.ClassComponentBuilder
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.EnumNoSuchValueException
import expo.modules.kotlin.jni.JavaScriptTypedArray
import expo.modules.kotlin.types.TypeConverterCollection
import expo.modules.kotlin.types.TypedArrayTypeConverter
import expo.modules.kotlin.types.a
import java.io.File
import kotlin.reflect.z_2
import kotlinx.coroutines.X_2
import kotlinx.coroutines.x_2
import videoview.VideoViewHandle

/**
 * The value of a selects which conversion invoke applies; any value outside 0 to 16 falls to the
 * last branch.
 */
class ConversionFunction(@JvmField val a: Int) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? {
    // Hard casts throw ClassCastException when p1 has another type.
    return when (a) {
      0 -> FileSystemDirectory.b(p1 as UnifiedFileInterface)
      1 -> JavaFile.a(p1 as File)
      2 -> ClassComponentBuilder.c(p1 as Array<Any?>)
      3 -> a(p1 as z_2)
      4 -> TypeConverterCollection.a(p1 as Pair<*, *>)
      5 -> TypeConverterCollection.b(p1 as CodedException)
      6 -> TypedArrayTypeConverter.a(p1 as JavaScriptTypedArray)
      7 -> ReactNativeFeatureFlagsLocalAccessor.b(p1 as String)
      8 -> ReactNativeFeatureFlagsLocalAccessor.a(p1 as String)
      9 -> (p1 as Sequence<*>).iterator()
      10 -> p1
      // Yields a Boolean rather than the argument.
      11 -> p1 == null
      // Safe casts return null instead of throwing on another type.
      12 -> p1 as? x_2
      13 -> p1 as? X_2
      // Only the cast is checked; the result is Unit.
      14 -> (p1 as WritableMap).let {  }
      15 -> EnumNoSuchValueException.a(p1 as Enum<*>)
      16 -> VideoManagerModule.f(p1 as VideoViewHandle)
      else -> VideoManagerModule.d(p1 as VideoViewHandle)
    }
  }
}
