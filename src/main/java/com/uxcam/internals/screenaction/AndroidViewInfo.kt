package com.uxcam.internals.screenaction

import android.view.View

/**
 * Represents an Android View hosted inside Compose via AndroidView().
 *
 * Used during tree construction to separate Android View elements from Compose elements.
 */
data class AndroidViewInfo(val view: View) : ComposeNodeInfo()
