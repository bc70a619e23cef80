/*
 * Gson maps a word-list reply onto these classes: a message and a list of favorite words, each
 * with nested translations.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class AllWordRes(
    @SerializedName("favorite_words")
    val favoriteWords: ArrayList<FavoriteWord>,
    @SerializedName("message")
    val message: String
) {
    /**
     * Because is_favorite is read as an Int, Gson needs a JSON number there, not true or false.
     */
    data class FavoriteWord(
        @SerializedName("appointment_id")
        val appointmentId: Any,
        @SerializedName("english")
        val english: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("material_id")
        val materialId: Any,
        @SerializedName("sample_sentence")
        val sampleSentence: String,
        @SerializedName("source")
        val source: String,
        @SerializedName("translations")
        val translations: Translations,
        @SerializedName("user_id")
        val userId: Int,
        @SerializedName("is_favorite")
        val isFavorite: Int
    )

    /**
     * Each language is nullable, so a missing translation key leaves a null that the type allows.
     */
    data class Translations(
        @SerializedName("hebrew")
        val hebrew: String?,
        @SerializedName("polish")
        val polish: String?,
        @SerializedName("spanish")
        val spanish: String?
    )
}
