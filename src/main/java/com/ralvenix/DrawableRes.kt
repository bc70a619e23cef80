package com.ralvenix

/** Drawable resource ids, as the screens name them. */
object DrawableRes {
    val celebration_default = R.drawable.celebration_default
    val celebration_hebrew = R.drawable.celebration_hebrew
    val celebration_polish = R.drawable.celebration_polish
}
