/*
 * Plain value holder for one appointment's teacher, date and time span.
 */
package com.ralvenix.objects

data class AppointmentDetailTempRes(
    val appointmentId: Int,
    val teacherName: String,
    val date: String,
    val startTime: String,
    val endTime: String
)
