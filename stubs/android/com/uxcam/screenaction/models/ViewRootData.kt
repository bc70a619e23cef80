// Stand-in for the UXCam SDK's view-root record (not served): the root view of one window, the
// one member that the SDK pieces in the build (README) read.
package com.uxcam.screenaction.models

import android.view.View

class ViewRootData(val view: View)
