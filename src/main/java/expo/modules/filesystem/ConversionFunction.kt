/*
 * Wraps eighteen unrelated argument conversions behind one function type, so a single class can be
 * passed wherever a one-argument lambda is expected. The integer given at construction picks the
 * conversion. Each call casts the untyped argument to the one type its branch needs, then either
 * hands it to a static helper or computes the result in place. No state is kept between calls
 * beyond kind.
 */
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
 * The value of kind selects which conversion invoke applies; any value outside 0 to 16 falls to
 * the last branch.
 */
class ConversionFunction(@JvmField val kind: Int) : (Any?) -> Any? {
  /**
   * kind is a val, so a given instance always takes the same branch on every call.
   */
  override fun invoke(argument: Any?): Any? {
    // Hard casts throw ClassCastException when argument has another type.
    return when (kind) {
      0 -> FileSystemDirectory.b(argument as UnifiedFileInterface)
      1 -> JavaFile.a(argument as File)
      2 -> ClassComponentBuilder.c(argument as Array<Any?>)
      3 -> a(argument as z_2)
      4 -> TypeConverterCollection.a(argument as Pair<*, *>)
      5 -> TypeConverterCollection.b(argument as CodedException)
      6 -> TypedArrayTypeConverter.a(argument as JavaScriptTypedArray)
      7 -> ReactNativeFeatureFlagsLocalAccessor.b(argument as String)
      8 -> ReactNativeFeatureFlagsLocalAccessor.a(argument as String)
      // Each call asks the sequence for a new iterator.
      9 -> (argument as Sequence<*>).iterator()
      // Identity: the argument comes back unchanged, null included.
      10 -> argument
      // Yields a Boolean rather than the argument.
      11 -> argument == null
      // Safe casts return null instead of throwing on another type.
      12 -> argument as? x_2
      13 -> argument as? X_2
      // Only the cast is checked; the result is Unit.
      14 -> (argument as WritableMap).let {  }
      15 -> EnumNoSuchValueException.a(argument as Enum<*>)
      // Kind 16 and every other unlisted value, such as 17 or -1, take the same VideoViewHandle
      // cast but call different helpers.
      16 -> VideoManagerModule.f(argument as VideoViewHandle)
      else -> VideoManagerModule.d(argument as VideoViewHandle)
    }
  }
}
