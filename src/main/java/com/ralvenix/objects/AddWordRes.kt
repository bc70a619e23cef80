package com.ralvenix.objects

import f7.c_2

data class AddWordRes(
    @c_2("favorite_word")
    val favoriteWord: FavoriteWord,
    @c_2("message")
    val message: String
) {
    /**
     * appointmentId and materialId are typed Any, so callers must check their runtime type before
     * use.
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
        val userId: Int
    )

    /**
     * All three translations are non-null here, unlike AllWordRes.Translations.
     */
    data class Translations(
        @c_2("hebrew")
        val hebrew: String,
        @c_2("polish")
        val polish: String,
        @c_2("spanish")
        val spanish: String
    )
}
