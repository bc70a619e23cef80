/*
 * Gson model for the detail of one material: the outer object holds a message and a nested
 * Response with the text, image, comprehension questions and vocabulary. Each @SerializedName ties
 * a property to its JSON key, so a Kotlin property can be renamed freely, but changing an
 * annotation string changes what is read.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/**
 * The JSON key material, not response, fills the response property.
 */
data class ArticleDetailRes(

    @SerializedName("message")
    val message: String,
    @SerializedName("material")
    val response: Response

) {
    /**
     * furtherDiscussion may hold null elements. isAddedToFavoriteWords is an Int, so Gson needs a
     * number there and fails on a JSON true or false.
     */
    data class Response(

        @SerializedName("category")
        val category: String,
        @SerializedName("content")
        val content: String,
        @SerializedName("content_type")
        val contentType: String,
        @SerializedName("image")
        val image: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("further_discussion")
        val furtherDiscussion: List<String?>,
        @SerializedName("id")
        val id: Int,
        @SerializedName("material_link")
        val materialLink: String,
        @SerializedName("reading_comprehension")
        val readingComprehension:  ArrayList<ReadingComprehension>,
        @SerializedName("type")
        val type: String,
        @SerializedName("is_added_to_favorite_words")
        val isAddedToFavoriteWords: Int,
        @SerializedName("vocabulary")
        val vocabulary:  ArrayList<Vocabulary>,
    ) {
        /**
         * wordId and isFav carry no annotation, so Gson matches them only by those exact names;
         * both are var so they can be set after parsing.
         */
        data class Vocabulary(
            @SerializedName("sentence")
            val sentence: String,
            @SerializedName("meaning")
            val meaning: String,
            @SerializedName("word")
            val word: String,
            @SerializedName("pronunciation")
            val pronunciation: String,
            @SerializedName("word_type")
            val wordType: String,
            @SerializedName("translations")
            val translations: Translations,

            var wordId: Int,

            var isFav: Boolean=false
        )


        data class Translations(
            @SerializedName("hebrew")
            val hebrew: String,
            @SerializedName("polish")
            val polish: String,
            @SerializedName("spanish")
            val spanish: String
        )

        /**
         * userAnswer has no annotation and starts as null; as a var it can hold a chosen option
         * after parsing.
         */
        data class ReadingComprehension(
            @SerializedName("answer")
            val answer: String,
            @SerializedName("options")
            val options: Options,
            @SerializedName("name")
            val name: String,
            var userAnswer:String?=null,

            )
        {
            /**
             * Maps the upper-case JSON keys A to D onto lower-case properties.
             */
            data class Options(
                @SerializedName("A")
                val a: String,
                @SerializedName("B")
                val b: String,
                @SerializedName("C")
                val c: String,
                @SerializedName("D")
                val d: String
            )
        }


    }
}
