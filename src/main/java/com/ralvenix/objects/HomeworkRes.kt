/*
 * Gson-mapped list of homework entries, each pairing an AppointmentDetailRes.Appointment with a
 * ThreadRes.Thread.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class HomeworkRes(
    @SerializedName("homeworks")
    val homeworks: List<Homework>
) {
    data class Homework(
        @SerializedName("appointment")
        val appointment: AppointmentDetailRes.Appointment,
        @SerializedName("thread")
        val thread: ThreadRes.Thread
    )
}
