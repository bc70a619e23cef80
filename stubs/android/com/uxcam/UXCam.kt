// Stand-in for the UXCam session-recording SDK, which no registry here serves: it is started with
// a configuration and records nothing.
package com.uxcam

object UXCam {
    /**
     * Does nothing; the SDK starts recording here.
     */
    fun startWithConfiguration(config: UXConfig) {
    }
}
