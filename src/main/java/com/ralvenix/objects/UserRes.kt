/*
 * Describes a JSON response that Gson reads into Kotlin objects, with each @SerializedName giving
 * the exact key a property is filled from. The top level carries subscription flags, session
 * counts, scores, a token and the user, while the nested classes mirror nested JSON objects for
 * the next appointment and the user's profile. Nullable types mark the values the model lets be
 * absent. Every property is read-only except the user's isPhoneVerified, which can be changed
 * after parsing.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class UserRes(
    @SerializedName("current_month_remain_sessions")
    val currentMonthRemainSessions: Int,
    @SerializedName("is_active_subscription")
    val isActiveSubscription: Boolean,
    @SerializedName("has_auto_schedule")
    val hasAutoSchedule: Boolean,
    @SerializedName("is_paused_subscription")
    val isPausedSubscription: Boolean,
    @SerializedName("is_canceled_subscription")
    val isCanceledSubscription: Boolean,
    @SerializedName("next_appointment")
    val nextAppointment: NextAppointment?,
    @SerializedName("plan_type")
    val planType: String?,
    @SerializedName("next_month_remain_sessions")
    val nextMonthRemainSessions: Int,
    @SerializedName("previous_total_score")
    val previousTotalScore: Int,
    @SerializedName("last_summary_appointment_id")
    val lastSummaryAppointmentId: Int,
    @SerializedName("renewal_date")
    val renewalDate: String?,
    @SerializedName("total_score")
    val totalScore: Int?,
    @SerializedName("total_sessions")
    val totalSessions: Int,
    @SerializedName("token")
    val token: String,
    @SerializedName("user")
    val user: User
) {
    /**
     * Holds the upcoming appointment. The date and the from and to times stay as raw strings,
     * since nothing here parses them. The details object is nullable, so callers must handle an
     * appointment without one.
     */
    data class NextAppointment(
        @SerializedName("teacher")
        val teacher: Teacher,
        @SerializedName("date")
        val date: String,
        @SerializedName("from")
        val from: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("to")
        val to: String,
        @SerializedName("appointment_details")
        val appointmentDetails:
        AppointmentDetails?
    ) {
        /**
         * Each session-kind flag is typed as Int rather than Boolean, so callers compare numbers
         * instead of reading a true or false value.
         */
        data class AppointmentDetails(
            @SerializedName("is_gift_recurring_session")
            val isGiftRecurringSession: Int,
            @SerializedName("is_gift_session")
            val isGiftSession: Int,
            @SerializedName("is_summary_session")
            val isSummarySession: Int,
            @SerializedName("is_trial_session")
            val isTrialSession: Int
        )

        /**
         * Only firstName and profileImage are public. The private id and lastname are still filled
         * from JSON and still count in equals, hashCode and toString.
         */
        data class Teacher(
            @SerializedName("id")
            private val id: Int,
            @SerializedName("firstname")
            val firstName: String,
            @SerializedName("lastname")
            private val lastname: String,
            @SerializedName("profile_image")
            val profileImage: String
        )
    }

    /**
     * The user's email, lastname and profileImage are nullable, but firstname is not. Roles come
     * as a list, so one user can hold several. The three option keys are camelCase, unlike the
     * snake_case keys elsewhere in the response.
     */
    data class User(
        @SerializedName("email")
        val email: String?,
        @SerializedName("is_phone_verified")
        var isPhoneVerified: Int,
        @SerializedName("firstname")
        val firstname: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("lastname")
        val lastname: String?,
        @SerializedName("profile_image")
        val profileImage: String?,
        @SerializedName("role")
        val role: List<Role>,
        @SerializedName("studentOptions")
        val studentOptions: StudentOptions,
        @SerializedName("teacherOptions")
        val teacherOptions: TeacherOptions,
        @SerializedName("userDetails")
        val userDetails: UserDetails
    ) {
        /**
         * Wraps a single role name string, matching the JSON object shape of each role entry.
         */
        data class Role(
            @SerializedName("name")
            val name: String
        )

        /**
         * Per-student session counters and event markers, all held as Int. Only the introduction
         * text may be null.
         */
        data class StudentOptions(
            @SerializedName("count_company_sessions")
            val countCompanySessions: Int,
            @SerializedName("count_gift_sessions")
            val countGiftSessions: Int,
            @SerializedName("count_recurring_gift_sessions")
            val countRecurringGiftSessions: Int,
            @SerializedName("count_trial_sessions")
            val countTrialSessions: Int,
            @SerializedName("introduction")
            val introduction: String?,
            @SerializedName("invited_gift_session_event")
            val invitedGiftSessionEvent: Int,
            @SerializedName("completed_trial_session_event")
            val completedTrialSessionEvent: Int
        )

        /**
         * Only the bio may be null. Attainment and the introduction video are typed as always
         * present.
         */
        data class TeacherOptions(
            @SerializedName("bio")
            val bio: String?,
            @SerializedName("attainment")
            val attainment: String,
            @SerializedName("introduction_video")
            val introductionVideo: String
        )

        /**
         * Birth date, time zone and mobile stay as unparsed strings. Gender is private, so it is
         * readable only inside this class. The alternative email and referral link are optional.
         */
        data class UserDetails(
            @SerializedName("age_group")
            val ageGroup: String,
            @SerializedName("birth_date")
            val birthDate: String,
            @SerializedName("country_code")
            val countryCode: String,
            @SerializedName("gender")
            private val gender: String,
            @SerializedName("language")
            val language: String,
            @SerializedName("mobile")
            val mobile: String,
            @SerializedName("time_zone")
            val timeZone: String,
            @SerializedName("alt_email")
            val altEmail: String?,
            @SerializedName("referral_link")
            val referralLink: String?
        )
    }
}
