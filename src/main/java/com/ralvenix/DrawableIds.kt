package com.ralvenix

/** Drawable resource ids, as the screens name them. */
object DrawableIds {
    val ic_pause = R.drawable.ic_pause
    val ic_play = R.drawable.ic_play
    val pause = R.drawable.pause
    val play = R.drawable.play
}
