package com.uxcam.screenshot.viewocclusion

import android.view.View
import android.view.ViewGroup

/** Finds sensitive EditTexts (password, credit card, OTP) in a view hierarchy. */
interface SensitiveViewScanner {
    /**
     * The returned set holds each view at most once. occludeAllTextFields widens the match to
     * every EditText.
     */
    fun scan(
        root: ViewGroup,
        screenName: String?,
        enableWebView: Boolean,
        occludeAllTextFields: Boolean,
    ): Set<View>
}
