/*
 * Gson maps each teacher card; the image and video may be null, and avgRating stays a string.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** A page of teachers (search and the home grid). */
data class TeacherNewRes(
    @SerializedName("data")
    val data: List<Data>
) {
    /**
     * id arrives as an Int while avgRating is text, both as the server sends them.
     */
    data class Data(
        @SerializedName("id")
        val id: Int,
        @SerializedName("firstname")
        val firstname: String,
        @SerializedName("profileImage")
        val profileImage: String?,
        @SerializedName("avgRating")
        val avgRating: String,
        @SerializedName("introductionVideo")
        val introductionVideo: String?,
        @SerializedName("allowsTrial")
        val allowsTrial: Boolean
    )
}
