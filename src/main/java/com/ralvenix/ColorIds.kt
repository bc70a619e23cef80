package com.ralvenix

/** Colour resource ids, as the screens name them. */
object ColorIds {
    val accent = R.color.accent
    val badgeText = R.color.badge_text
    val chart_bar = R.color.chart_bar
    val giftBadge = R.color.gift_badge
    val link = R.color.link
    val indicatorDot = R.color.indicator_dot
    val trialBadge = R.color.trial_badge
}
