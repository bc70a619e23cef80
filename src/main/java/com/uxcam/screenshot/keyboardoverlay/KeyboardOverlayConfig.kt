package com.uxcam.screenshot.keyboardoverlay

/**
 * Configuration for keyboard overlay coordinate mapping behavior.
 *
 * @property source which keyboard signal source to use for keyboard visibility
 * @property animationPolicy how to handle keyboard show/hide animations
 * @property debounceMs debounce interval for keyboard updates (milliseconds)
 * @property skipFloating whether to skip floating keyboards
 */
public data class KeyboardOverlayConfig(
    val source: KeyboardOverlaySource = KeyboardOverlaySource.INSETS,
    val animationPolicy: KeyboardAnimationPolicy = KeyboardAnimationPolicy.ANIMATED,
    val debounceMs: Long = 8L,
    val skipFloating: Boolean = true,
)
