package com.ralvenix.objects

import f7.c_2

import java.util.ArrayList

data class AllWordRes(
    @c_2("favorite_words")
    val favoriteWord: ArrayList<FavoriteWord>,
    @c_2("message")
    val message: String
) {
    /**
     * isFavorite is an Int, not a Boolean, so test it by value.
     */
    data class FavoriteWord(
        @c_2("appointment_id")
        val appointmentId: Any,
        @c_2("english")
        val english: String,
        @c_2("id")
        val id: Int,
        @c_2("material_id")
        val materialId: Any,
        @c_2("sample_sentence")
        val sampleSentence: String,
        @c_2("source")
        val source: String,
        @c_2("translations")
        val translations: Translations,
        @c_2("user_id")
        val userId: Int,
        @c_2("is_favorite")
        val isFavorite: Int
    )

    /**
     * Each translation may be null, so callers must handle a missing language.
     */
    data class Translations(
        @c_2("hebrew")
        val hebrew: String?,
        @c_2("polish")
        val polish: String?,
        @c_2("spanish")
        val spanish: String?
    )
}
