package com.ralvenix

/** Menu ids, as the screens name them. */
object MenuIds {
    val appointmentsMenuId = R.menu.appointments_menu
}
