package com.ralvenix.objects

import f7.c_2

/**
 * Top-level response: one page of appointments plus a message. Nothing here parses or checks the
 * values; each field takes the type declared below.
 */
data class AppointmentRes(
    @c_2("appointments")
    val appointments: Appointments,
    @c_2("message")
    val message: String
) {
    /**
     * Page metadata plus the page's items. nextPageUrl and prevPageUrl are typed Any, not String,
     * so callers must check their runtime type before using them as text.
     */
    data class Appointments(
        @c_2("current_page")
        val currentPage: Int,
        @c_2("data")
        val `data`: List<Data>,
        @c_2("first_page_url")
        val firstPageUrl: String,
        @c_2("from")
        val from: Int,
        @c_2("last_page")
        val lastPage: Int,
        @c_2("last_page_url")
        val lastPageUrl: String,
        @c_2("links")
        val links: List<Link>,
        @c_2("next_page_url")
        val nextPageUrl: Any,
        @c_2("path")
        val path: String,
        @c_2("per_page")
        val perPage: Int,
        @c_2("prev_page_url")
        val prevPageUrl: Any,
        @c_2("to")
        val to: Int,
        @c_2("total")
        val total: Int
    ) {
        /**
         * appointmentDetails, teacher and student may be null, so callers must handle their
         * absence. date, from and to stay as raw strings, and these from and to are Strings while
         * the page-level ones are Int.
         */
        data class Data(
            @c_2("appointment_details")
            val appointmentDetails: AppointmentDetails?,
            @c_2("teacher")
            val teacher: Teacher?,
            @c_2("student")
            val student: Student?,
            @c_2("cancelled_by")
            val cancelledBy: String,
            @c_2("date")
            val date: String,
            @c_2("from")
            val from: String,
            @c_2("id")
            val id: Int,
            @c_2("status")
            val status: String,
            @c_2("student_id")
            val studentId: Int,
            @c_2("teacher_id")
            val teacherId: Int,
            @c_2("to")
            val to: String
        ) {
            /**
             * The is_* flags are held as Int rather than Boolean, so callers compare them as
             * numbers.
             */
            data class AppointmentDetails(
                @c_2("appointment_id")
                val appointmentId: Int,
                @c_2("auto_complete_time")
                val autoCompleteTime: String,
                @c_2("cancel_reason")
                val cancelReason: String,
                @c_2("id")
                val id: Int,
                @c_2("is_auto_schedule_session")
                val isAutoScheduleSession: Int,
                @c_2("is_company_recurring_session")
                val isCompanyRecurringSession: Int,
                @c_2("is_company_session")
                val isCompanySession: Int,
                @c_2("is_free_unlimited_session")
                val isFreeUnlimitedSession: Int,
                @c_2("is_gift_recurring_session")
                val isGiftRecurringSession: Int,
                @c_2("is_gift_session")
                val isGiftSession: Int,
                @c_2("is_summary_session")
                val isSummarySession: Int,
                @c_2("is_trial_session")
                val isTrialSession: Int,
                @c_2("subscription_id")
                val subscriptionId: String,
                @c_2("zoom_data")
                val zoomData: ZoomData
            )

            data class Student(
                @c_2("id")
                val id: Int,
                @c_2("firstname")
                val firstname: String,
                @c_2("lastname")
                val lastname: String,
                @c_2("profile_image")
                val profileImage: String,
                @c_2("profile_image_url")
                val profileImageUrl: String
            )

            /**
             * The property is firstName here but firstname in Student, so code shared between the
             * two must use different names.
             */
            data class Teacher(
                @c_2("id")
                val id: Int,
                @c_2("firstname")
                val firstName: String,
                @c_2("lastname")
                val lastname: String,
                @c_2("profile_image")
                val profileImage: String,
                @c_2("profile_image_url")
                val profileImageUrl: String
            )

            data class ZoomData(
                @c_2("start_url")
                val startUrl: String,
                @c_2("join_url")
                val joinUrl: String
            )
        }

        data class Link(
            @c_2("active")
            val active: Boolean,
            @c_2("label")
            val label: String,
            @c_2("url")
            val url: String
        )
    }
}
