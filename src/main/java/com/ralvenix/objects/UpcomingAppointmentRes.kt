package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The starts of the user's coming sessions, "yyyy-MM-dd HH:mm:ss" in the server's time (UTC). */
data class UpcomingAppointmentRes(
    @SerializedName("appointments")
    val appointments: List<String>
)
