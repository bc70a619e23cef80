package com.ralvenix

/** Layout resource ids, as the screens name them. */
object LayoutIds {
    val dropdownItem = R.layout.dropdown_item
    val filterDialogLayoutId = R.layout.layout_filter_dialog
    val bottomSheetChangeNumber = R.layout.bottom_sheet_change_number
}
