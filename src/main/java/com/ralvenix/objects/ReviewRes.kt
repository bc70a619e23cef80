package com.ralvenix.objects

import f7.c_2

/**
 * Only data is public; the paging fields are private, so page numbers and URLs cannot be read
 * outside. prevPageUrl is typed Any and is non-null.
 */
data class ReviewRes(
    @c_2("current_page")
    private val currentPage: Int,
    @c_2("data")
    val data: List<Data>,
    @c_2("first_page_url")
    private val firstPageUrl: String,
    @c_2("from")
    private val from: Int,
    @c_2("last_page")
    private val lastPage: Int,
    @c_2("last_page_url")
    private val lastPageUrl: String,
    @c_2("links")
    private val links: List<Link>,
    @c_2("next_page_url")
    private val nextPageUrl: String,
    @c_2("path")
    private val path: String,
    @c_2("per_page")
    private val perPage: Int,
    @c_2("prev_page_url")
    private val prevPageUrl: Any,
    @c_2("to")
    private val to: Int,
    @c_2("total")
    private val total: Int
) {
    /**
     * rating is a String, not a number. student is nullable and reuses the Student type nested in
     * AppointmentRes.
     */
    data class Data(
        @c_2("appointment_id")
        private val appointmentId: Int,
        @c_2("comment")
        val comment: String,
        @c_2("id")
        private val id: Int,
        @c_2("rating")
        val rating: String,
        @c_2("created_at")
        val createdAt: String,
        @c_2("student")
        val student: AppointmentRes.Appointments.Data.Student?
    )

    /**
     * Link is reachable only through the private links list.
     */
    data class Link(
        @c_2("active")
        private val active: Boolean,
        @c_2("label")
        private val label: String,
        @c_2("url")
        private val url: String
    )
}
