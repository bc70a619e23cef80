// Stand-in for the UXCam session-recording SDK, which no registry here serves: it keeps the
// configuration it is started with and records nothing.
package com.uxcam

object UXCam {
    var configuration: UXConfig? = null
        private set

    fun startWithConfiguration(config: UXConfig) {
        configuration = config
    }
}
