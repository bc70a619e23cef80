package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** One teacher's profile. */
data class TeacherDetailRes(
    @SerializedName("profileImage")
    val profileImage: String?,
    @SerializedName("firstname")
    val firstname: String,
    @SerializedName("age")
    val age: Int,
    @SerializedName("avgRating")
    val avgRating: String,
    @SerializedName("countOfLastWeekRatings")
    val countOfLastWeekRatings: Int,
    @SerializedName("bio")
    val bio: String?,
    @SerializedName("introductionVideo")
    val introductionVideo: String?
)
