package com.ralvenix

/** View ids, as the screens name them. */
object Id {
    val view_pager = R.id.viewPager
}
