/*
 * Builds every backend URL from serverUrl. API routes become serverUrl + "api/" + path, and the
 * terms and privacy pages sit directly under serverUrl, one per language code. Each function reads
 * serverUrl again when called, so changing it at runtime affects every URL built afterwards.
 */
package com.ralvenix.utils

/** The backend's URLs. */
object ApiEndpoints {

    /**
     * The backend's address, ending in `/`: the one setting that points the app at its server
     * (the system property `ralvenix.server`, else the backend stand-in on this machine).
     */
    var serverUrl: String = System.getProperty("ralvenix.server") ?: "http://127.0.0.1:8080/"

    fun baseUrl(): String = serverUrl

    /**
     * Concatenates without checking slashes. serverUrl must therefore keep its trailing "/", and
     * paths must not start with one: "slots" yields the server followed by "api/slots".
     */
    private fun api(path: String) = baseUrl() + "api/" + path

    fun settings() = api("settings")
    fun changePassword() = api("change-password")
    fun forgotPassword() = api("forgot-password")

    fun signup() = api("signup")
    fun sendOtpCode() = api("otp/send")
    fun signupOtp() = api("otp/verify")
    fun loginOtp() = api("login/otp")
    fun verifyPhoneNumber() = api("verify-phone")
    fun profileUpdateUrl() = api("profile/update")
    /**
     * Ids are pasted into the path as given, with no URL encoding, so an id holding "/" or a space
     * changes the route itself.
     */
    fun bioUpdate(userId: String) = api("users/$userId/bio")
    fun teacherApplication() = api("teacher-application")

    /**
     * These pages sit outside the "api/" prefix, and each language code (en, iw, pl) has its own
     * function. The caller decides which one to open.
     */
    fun termsUrl() = baseUrl() + "terms/en"
    fun termsUrlHebrew() = baseUrl() + "terms/iw"
    fun termsUrlPolish() = baseUrl() + "terms/pl"
    fun privacyUrl() = baseUrl() + "privacy/en"
    fun privacyUrlHebrew() = baseUrl() + "privacy/iw"
    fun privacyUrlPolish() = baseUrl() + "privacy/pl"

    fun userInfo() = api("user")
    /**
     * Points at the appointment's report route: submitLevel(12) gives
     * "api/appointments/12/report".
     */
    fun submitLevel(appointmentId: Int) = api("appointments/$appointmentId/report")
    fun userOptions() = api("user/options")
    fun profileSettings() = api("user/settings")
    fun endpointDashboard(teacherId: String) = api("teachers/$teacherId/dashboard")
    /**
     * This is the parameterless overload. It gives the shared "api/slots" route, while
     * teacherSlots(Int) below gives a single teacher's slots.
     */
    fun teacherSlots() = api("slots")
    fun bookAppointment() = api("book")

    fun analytics() = api("analytics")
    fun giftInvitation() = api("gift-invitation")
    fun getReferralsUrl() = api("referrals")
    fun notifications() = api("notifications")
    fun words() = api("words")
    fun wordsExport() = api("words/export")
    fun aiThreads() = api("ai/threads")
    fun aiMessages(threadId: String) = api("ai/threads/$threadId/messages")
    fun aiCompleteThread(threadId: String) = api("ai/threads/$threadId/complete")

    fun getKidsMaterialsUrl() = api("kids-materials")
    fun games() = api("games")
    fun materials() = api("materials")
    fun articleDetail() = api("materials/detail")
    fun allWords() = api("favorite-words")
    fun readingComprehension() = api("reading-comprehension")
    /**
     * Built as api("reading-comprehension/") plus the number appended, so attempts(7) ends in
     * "api/reading-comprehension/7".
     */
    fun attempts(id: Int) = api("reading-comprehension/") + id

    fun teachers() = api("teachers")
    fun searchTeachers() = api("teachers/search")
    fun teacherDetail(teacherId: Int) = api("teachers/$teacherId")
    fun teacherReviews(teacherId: Int) = api("teachers/$teacherId/reviews")
    /**
     * With an id, the route is the teacher's own "api/teachers/{id}/slots"; without one,
     * teacherSlots() above gives "api/slots".
     */
    fun teacherSlots(teacherId: Int) = api("teachers/$teacherId/slots")
    fun teacherAvailability(teacherId: Int) = api("teachers/$teacherId/availability")
    fun subscribeSlots(teacherId: Int) = api("teachers/$teacherId/subscriptions")
    fun upcomingAppointments() = api("appointments/upcoming")
    fun appointments() = api("appointments")
    fun appointmentDetail(appointmentId: Int) = api("appointments/$appointmentId")
    fun appointmentRating(appointmentId: Int) = api("appointments/$appointmentId/rating")
    fun scheduleConfirmation() = api("auto-schedule/confirmation")

    fun subscription() = api("subscription")
    fun plans() = api("plans")
    fun planChangePreview() = api("subscription/plan-change/preview")
    fun changePlan() = api("subscription/plan-change")
    /**
     * A single plan-change entry by id, under the same "subscription/plan-change" route that the
     * preview and changePlan use.
     */
    fun planChangeRequest(id: Int) = api("subscription/plan-change/$id")
    fun pauseSubscription() = api("subscription/pause")
    fun cancelSubscription() = api("subscription/cancel")
    fun surveyAnswer() = api("survey-answer")
    fun userProfile() = api("profile")
    fun updateIntroduction() = api("profile/introduction")
    fun emailVerification() = api("profile/email")
    fun autoSchedule() = api("auto-schedule")
    fun getPaymentEndpoint() = api("payment")
    /**
     * subscriptionUrl() and cardUpdateUrl() give exactly the same route, "api/subscription/card".
     */
    fun subscriptionUrl() = api("subscription/card")
    fun cardUpdateUrl() = api("subscription/card")
    fun nameUpdateUrl() = api("subscription/invoice-name")

    fun reminders() = api("reminders")
    fun notificationSettings() = api("notification-settings")
    fun sessionPreferencesUrl() = api("session-preferences")
    fun paymentSettings() = api("payment-settings")
}
