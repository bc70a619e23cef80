package com.ralvenix.objects

import f7.c_2

/**
 * Only the referrals list is public; each entry's dates stay as raw Strings.
 */
data class ReferralRes(
    @c_2("referrals")
    val referrals: List<Referral>
) {
    /**
     * purchaseDate and membershipStatus are the only nullable fields here; all other fields are
     * non-null.
     */
    data class Referral(
        @c_2("created_at")
        val createdAt: String,
        @c_2("email")
        private val email: String,
        @c_2("first_name")
        val firstName: String,
        @c_2("gender")
        private val gender: String,
        @c_2("last_name")
        val lastName: String,
        @c_2("membership_status")
        private val membershipStatus: String?,
        @c_2("profile_image")
        val profileImage: String,
        @c_2("purchase_date")
        val purchaseDate: String?,
        @c_2("user_id")
        private val userId: Int
    )
}
