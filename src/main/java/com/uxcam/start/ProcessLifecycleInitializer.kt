/*
 * Forwards a process lifecycle observer to ProcessLifecycleRegistrar through one static method.
 */
package com.uxcam.start

import com.uxcam.internals.ProcessLifecycleObserver
import com.uxcam.internals.ProcessLifecycleRegistrar

class ProcessLifecycleInitializer {
    companion object {

        /**
         * JvmStatic lets Java call it as ProcessLifecycleInitializer.registerObserver.
         */
        @JvmStatic
        fun registerObserver(observer: ProcessLifecycleObserver) {
            ProcessLifecycleRegistrar.registerObserver(observer)
        }

        private const val TAG = "ProcessLifecycleInit"
    }
}
