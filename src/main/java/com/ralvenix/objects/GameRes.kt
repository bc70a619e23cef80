/*
 * Gson-mapped reply holding a message and a list of game entries read by @SerializedName keys.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class GameRes(
    @SerializedName("data")
    val data: List<Data>,
    @SerializedName("message")
    val message: String
) {
    /**
     * description is typed Any, so it takes whatever untyped value the JSON holds; isCompleted is
     * the only var.
     */
    data class Data(
        @SerializedName("description")
        val description: Any,
        @SerializedName("id")
        val id: Int,
        @SerializedName("image")
        val image: String,
        @SerializedName("link")
        val link: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("targetSkills")
        val targetSkills: String,
        @SerializedName("is_completed")
        var isCompleted: Boolean
    )
}
