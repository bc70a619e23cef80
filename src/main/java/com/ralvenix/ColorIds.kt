package com.ralvenix

/** Colour resource ids, as the screens name them. */
object ColorIds {
    val link = R.color.link
    val accent = R.color.accent
    val indicatorDot = R.color.indicator_dot
}
