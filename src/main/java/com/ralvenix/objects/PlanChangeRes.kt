/*
 * Describes the reply to a plan change request, pairing the current and new plans with a record of
 * the change itself; plan and price types are reused from PlanRes, so both replies parse them the
 * same way.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class PlanChangeRes(
    @SerializedName("current_plan")
    val currentPlan: PlanRes.Response,
    @SerializedName("message")
    val message: String,
    @SerializedName("new_plan")
    val newPlan: PlanRes.Response,
    @SerializedName("plan_change")
    val planChange: PlanChange
) {
    /**
     * The change record; the timestamps and scheduledDate stay as strings, and fromPlanId and
     * toPlanId hold plan ids as plain numbers.
     */
    data class PlanChange(
        @SerializedName("change_type")
        val changeType: String,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("from_plan_id")
        val fromPlanId: Int,
        @SerializedName("price_differences")
        val priceDifferences: PlanRes.Price,
        @SerializedName("id")
        val id: Int,
        @SerializedName("immediate_effect")
        val immediateEffect: Boolean,
        @SerializedName("scheduled_date")
        val scheduledDate: String,
        @SerializedName("status")
        val status: String,
        @SerializedName("subscription_id")
        val subscriptionId: Int,
        @SerializedName("to_plan_id")
        val toPlanId: Int,
        @SerializedName("updated_at")
        val updatedAt: String
    )
}
