package com.ralvenix

/** Menu resource ids, as the screens name them. */
object MenuIds {
    val menu_save = R.menu.menu_save
}
