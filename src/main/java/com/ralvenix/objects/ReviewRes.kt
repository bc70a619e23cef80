/*
 * Maps one page of a paginated JSON review listing: the outer class carries paging metadata and
 * links, all private, while the public data list holds the reviews as nested Data entries. Each
 * review may embed a student object that reuses the Student type from AppointmentRes.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/**
 * prevPageUrl is typed Any, so Gson chooses its runtime type from whatever JSON value arrives.
 */
data class ReviewRes(
    @SerializedName("current_page")
    private val currentPage: Int,
    @SerializedName("data")
    val data: List<Data>,
    @SerializedName("first_page_url")
    private val firstPageUrl: String,
    @SerializedName("from")
    private val from: Int,
    @SerializedName("last_page")
    private val lastPage: Int,
    @SerializedName("last_page_url")
    private val lastPageUrl: String,
    @SerializedName("links")
    private val links: List<Link>,
    @SerializedName("next_page_url")
    private val nextPageUrl: String,
    @SerializedName("path")
    private val path: String,
    @SerializedName("per_page")
    private val perPage: Int,
    @SerializedName("prev_page_url")
    private val prevPageUrl: Any,
    @SerializedName("to")
    private val to: Int,
    @SerializedName("total")
    private val total: Int
) {
    /**
     * rating and createdAt arrive as Strings, so callers parse them; student is nullable and must
     * be checked.
     */
    data class Data(
        @SerializedName("appointment_id")
        private val appointmentId: Int,
        @SerializedName("comment")
        val comment: String,
        @SerializedName("id")
        private val id: Int,
        @SerializedName("rating")
        val rating: String,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("student")
        val student: AppointmentRes.Appointments.Data.Student?
    )

    data class Link(
        @SerializedName("active")
        private val active: Boolean,
        @SerializedName("label")
        private val label: String,
        @SerializedName("url")
        private val url: String
    )
}
