/*
 * Gson-mapped reply to a booking request, carrying the new appointment ID and a message.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class BookAppointmentRes(
    @SerializedName("appointmentId")
    val appointmentId: Int,
    @SerializedName("message")
    private val message: String
)
