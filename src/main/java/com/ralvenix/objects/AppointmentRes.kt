/*
 * Describes the JSON body of a paginated appointments response, which Gson fills by reflection.
 * AppointmentRes holds a message and one Appointments page. That page carries paging metadata, a
 * list of Link entries and the Data records. Each record nests optional AppointmentDetails,
 * Teacher and Student objects, with ZoomData inside the details. Each @SerializedName fixes the
 * JSON key, so a Kotlin property can be renamed while its key stays as the server sends it. Gson
 * does not honour Kotlin nullability, so a property typed non-null is still null at runtime when
 * its key is absent.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AppointmentRes(
    @SerializedName("appointments")
    val appointments: Appointments,
    @SerializedName("message")
    val message: String
) {
    /**
     * Holds one page of results with its paging metadata. nextPageUrl and prevPageUrl are typed
     * Any, so their runtime type follows the JSON value: null for a JSON null, or a String for a
     * text URL. Callers must check or cast them before use.
     */
    data class Appointments(
        @SerializedName("current_page")
        val currentPage: Int,
        @SerializedName("data")
        val `data`: List<Data>,
        @SerializedName("first_page_url")
        val firstPageUrl: String,
        @SerializedName("from")
        val from: Int,
        @SerializedName("last_page")
        val lastPage: Int,
        @SerializedName("last_page_url")
        val lastPageUrl: String,
        @SerializedName("links")
        val links: List<Link>,
        @SerializedName("next_page_url")
        val nextPageUrl: Any,
        @SerializedName("path")
        val path: String,
        @SerializedName("per_page")
        val perPage: Int,
        @SerializedName("prev_page_url")
        val prevPageUrl: Any,
        @SerializedName("to")
        val to: Int,
        @SerializedName("total")
        val total: Int
    ) {
        /**
         * Holds one appointment. The from and to keys here are read as Strings, unlike the integer
         * from and to on the enclosing page. Only appointmentDetails, teacher and student are
         * declared nullable, so code reading them must handle a missing nested object.
         */
        data class Data(
            @SerializedName("appointment_details")
            val appointmentDetails: AppointmentDetails?,
            @SerializedName("teacher")
            val teacher: Teacher?,
            @SerializedName("student")
            val student: Student?,
            @SerializedName("cancelled_by")
            val cancelledBy: String,
            @SerializedName("date")
            val date: String,
            @SerializedName("from")
            val from: String,
            @SerializedName("id")
            val id: Int,
            @SerializedName("status")
            val status: String,
            @SerializedName("student_id")
            val studentId: Int,
            @SerializedName("teacher_id")
            val teacherId: Int,
            @SerializedName("to")
            val to: String
        ) {
            /**
             * The is_ flags are declared Int, so they parse from JSON numbers. A JSON true or
             * false in those keys fails Gson's integer parsing instead of becoming a flag.
             */
            data class AppointmentDetails(
                @SerializedName("appointment_id")
                val appointmentId: Int,
                @SerializedName("auto_complete_time")
                val autoCompleteTime: String,
                @SerializedName("cancel_reason")
                val cancelReason: String,
                @SerializedName("id")
                val id: Int,
                @SerializedName("is_auto_schedule_session")
                val isAutoScheduleSession: Int,
                @SerializedName("is_company_recurring_session")
                val isCompanyRecurringSession: Int,
                @SerializedName("is_company_session")
                val isCompanySession: Int,
                @SerializedName("is_free_unlimited_session")
                val isFreeUnlimitedSession: Int,
                @SerializedName("is_gift_recurring_session")
                val isGiftRecurringSession: Int,
                @SerializedName("is_gift_session")
                val isGiftSession: Int,
                @SerializedName("is_summary_session")
                val isSummarySession: Int,
                @SerializedName("is_trial_session")
                val isTrialSession: Int,
                @SerializedName("subscription_id")
                val subscriptionId: String,
                @SerializedName("zoom_data")
                val zoomData: ZoomData
            )

            data class Student(
                @SerializedName("id")
                val id: Int,
                @SerializedName("firstname")
                val firstname: String,
                @SerializedName("lastname")
                val lastname: String,
                @SerializedName("profile_image")
                val profileImage: String,
                @SerializedName("profile_image_url")
                val profileImageUrl: String
            )

            /**
             * Maps the same firstname key as Student, but to a property named firstName. Code that
             * handles both types must use the two different property names.
             */
            data class Teacher(
                @SerializedName("id")
                val id: Int,
                @SerializedName("firstname")
                val firstName: String,
                @SerializedName("lastname")
                val lastname: String,
                @SerializedName("profile_image")
                val profileImage: String,
                @SerializedName("profile_image_url")
                val profileImageUrl: String
            )

            data class ZoomData(
                @SerializedName("start_url")
                val startUrl: String,
                @SerializedName("join_url")
                val joinUrl: String
            )
        }

        /**
         * Holds one pagination link entry. Its active, label and url are passed through as the
         * server sends them.
         */
        data class Link(
            @SerializedName("active")
            val active: Boolean,
            @SerializedName("label")
            val label: String,
            @SerializedName("url")
            val url: String
        )
    }
}
