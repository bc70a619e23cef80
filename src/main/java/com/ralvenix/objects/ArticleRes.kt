/*
 * Gson model for a list of materials, where the JSON array under the key materials becomes
 * response and each entry has an id, name, image, category and link.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class ArticleRes(

    @SerializedName("message")
    val message: String,
    @SerializedName("materials")
    val response: List<Response>
) {
    /**
     * isSubmitted is a numeric var, so it can be updated after parsing.
     */
    data class Response(
        @SerializedName("category")
        val category: String,
        @SerializedName("image")
        val image: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("lesson_link")
        val lessonLink: String,

        @SerializedName("is_submitted")
        var isSubmitted: Int
    )
}
