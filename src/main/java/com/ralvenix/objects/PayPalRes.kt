/*
 * Gson maps the paymentLink of the data object to a single string.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The answer to a PayPal payment: the checkout page to open. */
data class PayPalRes(
    @SerializedName("data")
    val data: Data
) {
    data class Data(
        @SerializedName("paymentLink")
        val paymentLink: String
    )
}
