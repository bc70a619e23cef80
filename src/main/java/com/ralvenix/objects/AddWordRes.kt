/*
 * Gson maps an add-word reply onto these classes: a message plus one favorite word, whose
 * translations nest one level deeper.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AddWordRes(
    @SerializedName("favorite_word")
    val favoriteWord: FavoriteWord,
    @SerializedName("message")
    val message: String
) {
    /**
     * appointment_id and material_id are typed Any, so Gson picks the runtime type itself; for
     * example, a JSON number becomes a Double and null stays null.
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
        val userId: Int
    )

    data class Translations(
        @SerializedName("hebrew")
        val hebrew: String,
        @SerializedName("polish")
        val polish: String,
        @SerializedName("spanish")
        val spanish: String
    )
}
