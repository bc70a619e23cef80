package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The user's membership, as MembershipActivity and adapters.PlanAdapter read it. Dates are yyyy-MM-dd. */
data class SubscriptionRes(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("plan_id")
    val planId: Int?,
    @SerializedName("provider_name")
    val providerName: String?,
    @SerializedName("card_type")
    val cardType: String?,
    @SerializedName("is_paused")
    val isPaused: Boolean?,
    @SerializedName("paused_duration")
    val pausedDuration: Int?,
    @SerializedName("resume_date")
    val resumeDate: String?,
    @SerializedName("is_canceled")
    val isCanceled: Boolean?,
    @SerializedName("heard_about_us")
    val heardAboutUs: Int,
    @SerializedName("change_request")
    val changeRequest: PlanChangeRes?,
    @SerializedName("end_date")
    val endDate: String?,
    @SerializedName("created_at")
    val createdAt: String?
)
