package com.uxcam.internals.screenaction

/**
 * Checks by reflection whether Jetpack Compose is available.
 *
 * The classes are only looked up, never initialized, so no Compose class
 * is loaded into use by this check.
 */
object ComposeAvailabilityChecker : () -> Boolean {
    override fun invoke(): Boolean {
        return runCatching {
            val classLoader = ComposeAvailability::class.java.classLoader
            // Passing false for initialize only loads the class and runs no static initializers.
            // If any one of the three classes is missing, the whole check returns false.
            Class.forName("androidx.compose.ui.platform.ComposeView", false, classLoader)
            Class.forName("androidx.compose.ui.platform.AndroidComposeView", false, classLoader)
            Class.forName("androidx.compose.runtime.Composable", false, classLoader)
            true
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                when (error) {
                    is ClassNotFoundException -> {
                        android.util.Log.i("ComposeAvailability", "Jetpack Compose not available - using standard view tracking")
                    }
                    is NoClassDefFoundError -> {
                        android.util.Log.i("ComposeAvailability", "Compose classes not found - using standard view tracking")
                    }
                    else -> {
                        // Any other failure is logged as a warning and still reports Compose as
                        // unavailable.
                        android.util.Log.w("ComposeAvailability", "Error checking Compose availability: ${error.message}")
                    }
                }
                false
            }
        )
    }
}
