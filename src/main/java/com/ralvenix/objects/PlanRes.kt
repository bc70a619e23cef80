/*
 * Maps a plan list reply; the data property is backtick-quoted and bound to the JSON key data.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class PlanRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val `data`: List<Response>
) {
    /**
     * currencySymbol and amount have no SerializedName, so Gson matches them by their exact
     * property names, and being var they can be filled in after parsing.
     */
    data class Response(
        @SerializedName("type")
        val type: String,
        @SerializedName("price")
        val price: Price,
        @SerializedName("name")
        val name: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("count_sessions")
        val countSessions: Int,
        var currencySymbol: String,
        var amount: String,
    )

    /**
     * Prices for one plan, one string per currency code.
     */
    data class Price(
        @SerializedName("USD")
        val usd: String,
        @SerializedName("ILS")
        val ils: String,
        @SerializedName("PLN")
        val pln: String
    )
}
