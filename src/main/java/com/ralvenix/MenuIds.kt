package com.ralvenix

/** Menu resource ids, as the screens name them. */
object MenuIds {
    val menu_pdf_viewer = R.menu.menu_pdf_viewer
    val appointmentsMenuId = R.menu.appointments_menu
    val menu_save = R.menu.menu_save
}
