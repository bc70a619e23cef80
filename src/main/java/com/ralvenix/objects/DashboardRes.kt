/*
 * Gson-mapped dashboard reply: a message plus one nested record of review and session counts.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class DashboardRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("teacherReviewsData")
    val teacherReviewsData: TeacherReviewsData
) {
    /**
     * averageRating arrives as a String, unlike the three Int counts.
     */
    data class TeacherReviewsData(
        @SerializedName("averageRating")
        val averageRating: String,
        @SerializedName("pastSessionsCount")
        val pastSessionsCount: Int,
        @SerializedName("reviewsCount")
        val reviewsCount: Int,
        @SerializedName("upcomingSessionsCount")
        val upcomingSessionsCount: Int
    )
}
