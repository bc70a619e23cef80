package com.ralvenix

/** Menu resource ids, as the screens name them. */
object MenuIds {
    val menuHome = R.menu.menu_home
}
