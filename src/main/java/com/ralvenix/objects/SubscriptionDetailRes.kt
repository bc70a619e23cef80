/*
 * Gson maps the details answer; response is null when the answer carries none.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The card and invoice name on file, as ChangeCardActivity reads them; cardDueDate is YYMM. */
data class SubscriptionDetailRes(
    @SerializedName("response")
    val response: Response?
) {
    /**
     * The card number arrives as a string and is kept as sent.
     */
    data class Response(
        @SerializedName("cardNum")
        val cardNum: String,
        @SerializedName("cardDueDate")
        val cardDueDate: String,
        @SerializedName("customerFirstName")
        val customerFirstName: String,
        @SerializedName("customerLastName")
        val customerLastName: String
    )
}
