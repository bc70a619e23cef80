/*
 * One calendar day entry; isSelected is var so selection can change in place.
 */
package com.ralvenix.objects

import java.util.Date

data class CalendarRes(
    val date: Date,
    var isSelected: Boolean,
    val isBooked: Boolean
)
