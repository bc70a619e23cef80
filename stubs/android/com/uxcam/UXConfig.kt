// Stand-in for the UXCam SDK's configuration (see UXCam.kt): built from the app key.
package com.uxcam

class UXConfig private constructor() {
    /**
     * The key is dropped; the SDK's config carries it.
     */
    class Builder(appKey: String) {
        fun build() = UXConfig()
    }
}
