// Stand-in for the UXCam SDK's configuration (see UXCam.kt): the app key it is built with.
package com.uxcam

class UXConfig private constructor(val appKey: String) {
    class Builder(private val appKey: String) {
        fun build() = UXConfig(appKey)
    }
}
