package com.ralvenix.objects

import json.JsonKey

/**
 * Fields without a default cannot be null, so each such key needs a value for an instance to be
 * built. Only nextAppointment, planType, renewalDate and totalScore may be null.
 */
data class UserRes(
    @JsonKey("current_month_remain_sessions")
    val currentMonthRemainSessions: Int,
    @JsonKey("is_active_subscription")
    val isActiveSubscription: Boolean,
    @JsonKey("has_auto_schedule")
    val hasAutoSchedule: Boolean,
    @JsonKey("is_paused_subscription")
    val isPausedSubscription: Boolean,
    @JsonKey("is_canceled_subscription")
    val isCanceledSubscription: Boolean,
    @JsonKey("next_appointment")
    val nextAppointment: NextAppointment?,
    @JsonKey("plan_type")
    val planType: String?,
    @JsonKey("next_month_remain_sessions")
    val nextMonthRemainSessions: Int,
    @JsonKey("previous_total_score")
    val previousTotalScore: Int,
    @JsonKey("last_summary_appointment_id")
    val lastSummaryAppointmentId: Int,
    @JsonKey("renewal_date")
    val renewalDate: String?,
    @JsonKey("total_score")
    val totalScore: Int?,
    @JsonKey("total_sessions")
    val totalSessions: Int,
    @JsonKey("token")
    val token: String,
    @JsonKey("user")
    val user: User
) {
    /**
     * date, from and to stay raw strings. Nothing here parses or orders them.
     */
    data class NextAppointment(
        @JsonKey("teacher")
        val teacher: Teacher,
        @JsonKey("date")
        val date: String,
        @JsonKey("from")
        val from: String,
        @JsonKey("id")
        val id: Int,
        @JsonKey("to")
        val to: String,
        @JsonKey("appointment_details")
        val appointmentDetails:
        AppointmentDetails?
    ) {
        /**
         * These flags are Int, not Boolean like the subscription flags above, so callers compare
         * numbers.
         */
        data class AppointmentDetails(
            @JsonKey("is_gift_recurring_session")
            val isGiftRecurringSession: Int,
            @JsonKey("is_gift_session")
            val isGiftSession: Int,
            @JsonKey("is_summary_session")
            val isSummarySession: Int,
            @JsonKey("is_trial_session")
            val isTrialSession: Int
        )

        /**
         * id and lastname are private but still count in equals, hashCode and toString.
         */
        data class Teacher(
            @JsonKey("id")
            private val id: Int,
            @JsonKey("firstname")
            val firstName: String,
            @JsonKey("lastname")
            private val lastname: String,
            @JsonKey("profile_image")
            val profileImage: String
        )
    }

    /**
     * isPhoneVerified is the only var here, so it can change after parsing and alter equality. Key
     * strings mix camelCase and snake_case and must match the payload exactly.
     */
    data class User(
        @JsonKey("email")
        val email: String?,
        @JsonKey("is_phone_verified")
        var isPhoneVerified: Int,
        @JsonKey("firstname")
        val firstname: String,
        @JsonKey("id")
        val id: Int,
        @JsonKey("lastname")
        val lastname: String?,
        @JsonKey("profile_image")
        val profileImage: String?,
        @JsonKey("role")
        val role: List<Role>,
        @JsonKey("studentOptions")
        val studentOptions: StudentOptions,
        @JsonKey("teacherOptions")
        val teacherOptions: TeacherOptions,
        @JsonKey("userDetails")
        val userDetails: UserDetails
    ) {
        data class Role(
            @JsonKey("name")
            val name: String
        )

        /**
         * introduction is the only nullable field. Every count and event flag must be present.
         */
        data class StudentOptions(
            @JsonKey("count_company_sessions")
            val countCompanySessions: Int,
            @JsonKey("count_gift_sessions")
            val countGiftSessions: Int,
            @JsonKey("count_recurring_gift_sessions")
            val countRecurringGiftSessions: Int,
            @JsonKey("count_trial_sessions")
            val countTrialSessions: Int,
            @JsonKey("introduction")
            val introduction: String?,
            @JsonKey("invited_gift_session_event")
            val invitedGiftSessionEvent: Int,
            @JsonKey("completed_trial_session_event")
            val completedTrialSessionEvent: Int
        )

        data class TeacherOptions(
            @JsonKey("bio")
            val bio: String?,
            @JsonKey("attainment")
            val attainment: String,
            @JsonKey("introduction_video")
            val introductionVideo: String
        )

        /**
         * gender is private but still counts in equals, hashCode and toString. Only altEmail and
         * referralLink may be null.
         */
        data class UserDetails(
            @JsonKey("age_group")
            val ageGroup: String,
            @JsonKey("birth_date")
            val birthDate: String,
            @JsonKey("country_code")
            val countryCode: String,
            @JsonKey("gender")
            private val gender: String,
            @JsonKey("language")
            val language: String,
            @JsonKey("mobile")
            val mobile: String,
            @JsonKey("time_zone")
            val timeZone: String,
            @JsonKey("alt_email")
            val altEmail: String?,
            @JsonKey("referral_link")
            val referralLink: String?
        )
    }
}
