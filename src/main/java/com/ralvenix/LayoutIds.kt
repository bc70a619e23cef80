package com.ralvenix

/** Layout ids, as the screens name them. */
object LayoutIds {
    val bottomSheetChangeNumber = R.layout.bottom_sheet_change_number
}
