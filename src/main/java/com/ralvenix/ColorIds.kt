package com.ralvenix

/** Colour resource ids, as the screens name them. */
object ColorIds {
    val accent = R.color.accent
    val chart_bar = R.color.chart_bar
    val link = R.color.link
    val indicatorDot = R.color.indicator_dot
}
