package com.ralvenix

/** Layout ids, as the screens name them. */
object LayoutIds {
    val filterDialogLayoutId = R.layout.layout_filter_dialog
}
