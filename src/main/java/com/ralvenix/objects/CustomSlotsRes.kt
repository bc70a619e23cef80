/*
 * Per-teacher slot with a Long date; only isSelected can change.
 */
package com.ralvenix.objects

data class CustomSlotsRes(
    val teacherId: Int,
    val date: Long,
    var isSelected:Boolean=false,
    val isBooked: Int = 0,
    val isBookedByMe: Boolean = false
)
