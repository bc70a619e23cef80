/*
 * Mutable set of four String filter values, each defaulting to empty.
 */
package com.ralvenix.objects

data class FilterRes(
    var timing: String = "",
    var days: String = "",
    var gender: String = "",
    var englishType: String=""
)
