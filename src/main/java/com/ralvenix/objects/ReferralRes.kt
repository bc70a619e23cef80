/*
 * Maps a JSON response listing referred users; Gson fills each nested Referral from the snake_case
 * keys named in the annotations.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class ReferralRes(
    @SerializedName("referrals")
    val referrals: List<Referral>
) {
    /**
     * membershipStatus and purchaseDate are nullable and must be null-checked; private fields stay
     * out of callers' reach but still count in the generated equals and toString.
     */
    data class Referral(
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("email")
        private val email: String,
        @SerializedName("first_name")
        val firstName: String,
        @SerializedName("gender")
        private val gender: String,
        @SerializedName("last_name")
        val lastName: String,
        @SerializedName("membership_status")
        private val membershipStatus: String?,
        @SerializedName("profile_image")
        val profileImage: String,
        @SerializedName("purchase_date")
        val purchaseDate: String?,
        @SerializedName("user_id")
        private val userId: Int
    )
}
