package com.uxcam.screenshot.viewocclusion

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * Scans view hierarchy for sensitive EditTexts.
 * EditTexts with password, credit card, or OTP fields are found, or all of them
 * when all text fields are to be occluded.
 * Caps at maximum of 100 views.
 */
class SensitiveViewScannerImpl : SensitiveViewScanner {
    companion object {
        private const val TAG = "UXCam_Scanner"
        /**
         * Upper bound on auto-detected views per scan. Once it is reached, the walk stops and the
         * rest of the hierarchy is not visited.
         */
        private const val MAX_AUTO_VIEWS = 100
    }

    override fun scan(
        root: ViewGroup,
        screenName: String?,
        enableWebView: Boolean,
        occludeAllTextFields: Boolean,
    ): Set<View> {
        val startMs = System.currentTimeMillis()
        // Shared across the whole recursion, so the limit counts views from all subtrees together.
        val foundViews = mutableSetOf<View>()
        // True when the walk stopped at MAX_AUTO_VIEWS. The views found up to that point are still
        // returned.
        val limitReached =
            scanRecursive(
                parent = root,
                occludeAllTextFields = occludeAllTextFields,
                results = foundViews,
            )
        val durationMs = System.currentTimeMillis() - startMs
        SensitiveViewTelemetry.recordScan(durationMs, foundViews.size)
        if (limitReached) {
            SensitiveViewTelemetry.recordAutoLimitReached(foundViews.size, MAX_AUTO_VIEWS)
        }
        return foundViews
    }

    private fun scanRecursive(
        parent: ViewGroup,
        occludeAllTextFields: Boolean,
        results: MutableSet<View>,
    ): Boolean {
        // Also checked on entry, in case results already holds the limit before this subtree is
        // walked.
        if (results.size >= MAX_AUTO_VIEWS) return true
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The walk is depth-first in child order, and only EditTexts are collected. That order
            // decides which views are kept when the cap is hit.
            if (child is ViewGroup) {
                // A true result from any subtree ends the whole walk, not just this level.
                if (scanRecursive(child, occludeAllTextFields, results)) return true
            } else if (child is EditText && isEditTextSensitive(child, occludeAllTextFields)) {
                results.add(child)
                if (results.size >= MAX_AUTO_VIEWS) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Checks if EditText should be marked sensitive
     * Three detection methods:
     * 1. All text fields are to be occluded
     * 2. Input type or transformation is a password one (password, number_password, password_visible, web_password)
     * 3. Has sensitive autofillHints (OTP, credit card)
     */
    private fun isEditTextSensitive(
        editText: EditText,
        occludeAllTextFields: Boolean,
    ): Boolean {
        // occludeAllTextFields short-circuits the per-field inspection.
        if (occludeAllTextFields) {
            return true
        } else if (isEditTextPasswordSensitive(editText)) {
            return true
        } else if (hasSensitiveAutofillHints(editText)) return true
        return false
    }

    private fun hasSensitiveAutofillHints(editText: EditText): Boolean {
        // With no hints set, the field is not sensitive by hint.
        val hints = editText.autofillHints ?: return false
        for (hint in hints) {
            val hintLower = hint.lowercase()
            // The credit-card constants must match exactly, while the OTP check is
            // case-insensitive. For example, "smsOTPCode" lowercases to "smsotpcode", which
            // contains "otp".
            val sensitive = when (hint) {
                View.AUTOFILL_HINT_CREDIT_CARD_NUMBER,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR,
                View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE,
                -> true

                else -> {
                    // Check for OTP patterns in hint
                    if (hintLower.contains("otp")) {
                        true
                    } else {
                        false
                    }
                }
            }
            if (sensitive) return true
        }
        return false
    }

    private fun isEditTextPasswordSensitive(editText: EditText): Boolean {
        // Check transformation method
        val transformation = editText.transformationMethod
        // Checked first because a password transformation masks the text whatever the inputType
        // is.
        if (transformation is PasswordTransformationMethod) {
            return true
        }

        val inputType = editText.inputType
        // inputType packs class and variation into separate bit fields. For example,
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x1 | 0x80 = 0x81) splits into class 0x1
        // and variation 0x80. Variation values repeat across classes, so each is compared only
        // within its class.
        val inputTypeClass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION

        // Check password variations for text input class
        return if (inputTypeClass == InputType.TYPE_CLASS_TEXT) {
            variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        } else if (inputTypeClass == InputType.TYPE_CLASS_NUMBER) {
            // Check numeric password
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        } else {
            false
        }
    }
}
