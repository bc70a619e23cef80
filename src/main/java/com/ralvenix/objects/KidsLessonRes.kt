/*
 * Describes the Gson shape of a lesson-materials reply: a message plus a list of materials, each
 * mapped from snake_case JSON keys to camelCase properties.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class KidsLessonRes(

    @SerializedName("message")
    val message: String,
    @SerializedName("materials")
    val materials: List<Response>
) {
    /**
     * One material entry; lessonFile and lessonLink are separate non-null strings.
     */
    data class Response(
        @SerializedName("id")
        val id: Int,
        @SerializedName("type")
        val type: String,
        @SerializedName("image")
        val image: String,
        @SerializedName("lesson_file")
        val lessonFile: String,
        @SerializedName("lesson_link")
        val lessonLink: String,
        @SerializedName("name")
        val name: String
    )
}
