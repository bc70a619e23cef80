package com.ralvenix

/** Colour ids, as the screens name them. */
object ColorIds {
    val accent = R.color.accent
    val indicatorDot = R.color.indicator_dot
}
