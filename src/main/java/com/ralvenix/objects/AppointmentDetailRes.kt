package com.ralvenix.objects

import f7.c_2

data class AppointmentDetailRes(
    @field:c_2("appointment")
    val appointment: Appointment,
    @field:c_2("message")
    val message: String
) {
    /**
     * Details, report, thread, review and student are nullable and must be checked before use.
     * Teacher is declared non-null. date, from and to are plain strings that are not parsed here.
     */
    data class Appointment(
        @field:c_2("appointment_details")
        val appointmentDetails: AppointmentDetails?,
        @field:c_2("appointment_report")
        val appointmentReport: AppointmentReport?,
        @field:c_2("thread")
        val thread: ThreadRes.Thread?,
        @field:c_2("date")
        val date: String,
        @field:c_2("from")
        val from: String,
        @field:c_2("id")
        val id: Int,
        @field:c_2("review")
        val review: Review?,
        @field:c_2("status")
        val status: String,
        @field:c_2("teacher")
        val teacher: Teacher,
        @field:c_2("student")
        val student: Student?,
        @field:c_2("to")
        val to: String
    ) {
        /**
         * The is_* fields are Int, not Boolean, so tests must compare numbers. Fields typed Any
         * carry no static type, so callers must check the runtime type before use. Data-class
         * equality on this class also relies on those values' own equals.
         */
        data class AppointmentDetails(
            @field:c_2("appointment_id")
            val appointmentId: Int,
            @field:c_2("auto_complete_time")
            val autoCompleteTime: String,
            @field:c_2("cancel_reason")
            val cancelReason: Any,
            @field:c_2("company_subscription_id")
            val companySubscriptionId: Any,
            @field:c_2("id")
            val id: Int,
            @field:c_2("is_auto_schedule_session")
            val isAutoScheduleSession: Int,
            @field:c_2("is_company_session")
            val isCompanySession: Int,
            @field:c_2("is_free_unlimited_session")
            val isFreeUnlimitedSession: Int,
            @field:c_2("is_gift_recurring_session")
            val isGiftRecurringSession: Int,
            @field:c_2("is_gift_session")
            val isGiftSession: Int,
            @field:c_2("is_summary_session")
            val isSummarySession: Int,
            @field:c_2("is_trial_session")
            val isTrialSession: Int,
            @field:c_2("is_first_paid_session")
            val isFirstPaidSession: Int,
            @field:c_2("missed_appointment_image")
            val missedAppointmentImage: Any,
            @field:c_2("missed_appointment_note")
            val missedAppointmentNote: Any,
            @field:c_2("subscription_id")
            val subscriptionId: Int,
            @field:c_2("student_comment")
            val studentComment: String?,
            @field:c_2("topic")
            val topic: Topic?,
            @field:c_2("zoom_data")
            val zoomData: ZoomData
        ) {
            // Each of the six materials may be null on its own, so a topic can hold any subset of
            // them.
            data class Topic(
                @field:c_2("homework_article")
                val homeworkArticle: Material?,
                @field:c_2("homework_business_article")
                val homeworkBusinessArticle: Material?,
                @field:c_2("homework_grammar")
                val homeworkGrammar: Material?,
                @field:c_2("homework_grammar_video")
                val homeworkGrammarVideo: Material?,
                @field:c_2("homework_kids_article")
                val homeworkKidsArticle: Material?,
                @field:c_2("homework_reading_worksheet_article")
                val homeworkReadingWorksheetArticle: Material?
            ) {
                /**
                 * This is a separate type from AppointmentReport.Homework.Material, even though
                 * the fields match. A value of one cannot be passed where the other is expected,
                 * so code shared by topic and homework materials must map between them or be
                 * written twice.
                 */
                data class Material(
                    @field:c_2("category")
                    val category: String,
                    @field:c_2("id")
                    val id: Int,
                    @field:c_2("image")
                    val image: String,
                    @field:c_2("name")
                    val name: String,
                    @field:c_2("type")
                    val type: String,
                    @field:c_2("lesson_link")
                    val lessonLink: String,
                    @field:c_2("lesson_file")
                    val lessonFile: String
                )
            }

            // All three values are non-null Strings, and nothing here checks their format.
            data class ZoomData(
                @field:c_2("joinUrl")
                val joinUrl: String,
                @field:c_2("meetingId")
                val meetingId: String,
                @field:c_2("startUrl")
                val startUrl: String
            )
        }

        /**
         * Scores and most is_* flags are Int, but isMailSend is a String, so it cannot be tested
         * the same way as the others. fileName and studentComment are typed Any, unlike the
         * String? studentComment in AppointmentDetails.
         */
        data class AppointmentReport(
            @field:c_2("appointment_id")
            val appointmentId: Int,
            @field:c_2("comprehension")
            val comprehension: Int,
            @field:c_2("created_at")
            val createdAt: String,
            @field:c_2("file_name")
            val fileName: Any,
            @field:c_2("fluency")
            val fluency: Int,
            @field:c_2("grammar")
            val grammar: Int,
            @field:c_2("homework")
            val homework: Homework?,
            @field:c_2("id")
            val id: Int,
            @field:c_2("is_mail_send")
            val isMailSend: String,
            @field:c_2("is_submit_new_words_in_report")
            val isSubmitNewWordsInReport: Int,
            @field:c_2("is_submitted_summary_report")
            val isSubmittedSummaryReport: Int,
            @field:c_2("last_submitted_report")
            val lastSubmittedReport: LastSubmittedReport?,
            @field:c_2("level_name")
            val levelName: String,
            @field:c_2("level_description")
            val levelDescription: String,
            @field:c_2("pronunciation")
            val pronunciation: Int,
            @field:c_2("report_comment")
            val reportComment: String?,
            @field:c_2("report_questions")
            val reportQuestions: ReportQuestions,
            @field:c_2("reports")
            val reports: Reports,
            @field:c_2("student_comment")
            val studentComment: Any,
            @field:c_2("topic_of_this_session")
            val topicOfThisSession: String,
            @field:c_2("total_score")
            val totalScore: Int,
            @field:c_2("updated_at")
            val updatedAt: String,
            @field:c_2("vocabulary")
            val vocabulary: Int
        ) {
            // Same nullability rule as Topic: each material may be absent independently.
            data class Homework(
                @field:c_2("homework_article")
                val homeworkArticle: Material?,
                @field:c_2("homework_business_article")
                val homeworkBusinessArticle: Material?,
                @field:c_2("homework_grammar")
                val homeworkGrammar: Material?,
                @field:c_2("homework_grammar_video")
                val homeworkGrammarVideo: Material?,
                @field:c_2("homework_kids_article")
                val homeworkKidsArticle: Material?,
                @field:c_2("homework_reading_worksheet_article")
                val homeworkReadingWorksheetArticle: Material?
            ) {
                /**
                 * This mirrors AppointmentDetails.Topic.Material field for field but is a distinct
                 * class. Instances of the two never compare equal and cannot be assigned to each
                 * other.
                 */
                data class Material(
                    @field:c_2("category")
                    val category: String,
                    @field:c_2("id")
                    val id: Int,
                    @field:c_2("image")
                    val image: String,
                    @field:c_2("name")
                    val name: String,
                    @field:c_2("type")
                    val type: String,
                    @field:c_2("lesson_link")
                    val lessonLink: String,
                    @field:c_2("lesson_file")
                    val lessonFile: String
                )
            }

            // Unlike Reports, every list here is nullable, so callers must handle null as well as
            // empty before iterating.
            data class LastSubmittedReport(
                @field:c_2("corrections")
                val corrections: List<Correction>?,
                @field:c_2("mispronounced_words")
                val mispronouncedWords: List<String>?,
                @field:c_2("new_words")
                val newWords: List<String>?
            ) {
                data class Correction(
                    @field:c_2("problem_sentences")
                    val problemSentences: String,
                    @field:c_2("teacher_corrections")
                    val teacherCorrections: String
                )
            }

            data class ReportQuestions(
                @field:c_2("QS1")
                val qS1: String,
                @field:c_2("QS2")
                val qS2: String,
                @field:c_2("QS3")
                val qS3: String
            )

            // These lists are declared non-null, so only emptiness needs checking, unlike
            // LastSubmittedReport.
            data class Reports(
                @field:c_2("corrections")
                val corrections: List<Correction>,
                @field:c_2("mispronounced_words")
                val mispronouncedWords: List<String>,
                @field:c_2("new_words")
                val newWords: List<String>
            ) {
                /**
                 * Same shape as LastSubmittedReport.Correction, yet a different type, so a list of
                 * one is not a list of the other.
                 */
                data class Correction(
                    @field:c_2("problem_sentences")
                    val problemSentences: String,
                    @field:c_2("teacher_corrections")
                    val teacherCorrections: String
                )
            }
        }

        /**
         * rating is a String, so it must be parsed before it can be compared numerically or
         * averaged.
         */
        data class Review(
            @field:c_2("appointment_id")
            val appointmentId: Int,
            @field:c_2("comment")
            val comment: String,
            @field:c_2("id")
            val id: Int,
            @field:c_2("rating")
            val rating: String
        )

        data class Student(
            @field:c_2("id")
            val id: Int,
            @field:c_2("firstname")
            val firstname: String,
            @field:c_2("lastname")
            val lastname: String,
            @field:c_2("profile_image")
            val profileImage: String
        )

        /**
         * avgRating is a String and totalRatings an Int, so combining them needs a conversion
         * first. isActive is an Int flag like those in AppointmentDetails.
         */
        data class Teacher(
            @field:c_2("age")
            val age: Int,
            @field:c_2("avg_rating")
            val avgRating: String,
            @field:c_2("bio")
            val bio: String,
            @field:c_2("count_of_last_week_ratings")
            val countOfLastWeekRatings: Int,
            @field:c_2("firstname")
            val firstname: String,
            @field:c_2("id")
            val id: Int,
            @field:c_2("introduction_video")
            val introductionVideo: String,
            @field:c_2("profile_image")
            val profileImage: String,
            @field:c_2("total_ratings")
            val totalRatings: Int,
            @field:c_2("is_active")
            val isActive: Int
        )
    }
}
