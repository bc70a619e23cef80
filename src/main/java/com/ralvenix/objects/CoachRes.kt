/*
 * Holds a Gson-mapped reply of a message plus a list of coach records, each field read from its
 * snake_case JSON key through @SerializedName.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class CoachRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("response")
    val response: List<Response>
) {
    /**
     * Ratings arrive as Strings; youtubeLink alone is nullable, only id and youtubeLink lack
     * defaults, and isSelected is a var that can change after parsing.
     */
    data class Response(
        @SerializedName("id")
        val id: Int,
        @SerializedName("first_name")
        val firstName: String = "",
        @SerializedName("last_name")
        val lastName: String = "",
        @SerializedName("teacher_ratings")
        val teacherRatings: String = "",
        @SerializedName("thumbnail")
        val thumbnail: String = "",
        @SerializedName("total_ratings")
        val totalRatings: String = "",
        val startDateTime: String = "",
        @SerializedName("youtube_link")
        val youtubeLink: String?,
        @SerializedName("last_seven_days_total_ratings")
        val lastSevenDaysTotalRatings: String = "",
        var isSelected: Boolean = false
    )
}
