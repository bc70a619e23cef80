/*
 * Describes the JSON body of an appointment-detail response as nested Kotlin data classes that
 * Gson fills by reflection, matching each field to the key named in its @SerializedName
 * annotation. The root holds one appointment and a message. The appointment nests its details,
 * report, review, teacher and student, and the details and report in turn nest homework materials,
 * meeting links and correction lists. No type here holds behaviour, so callers walk down the
 * properties and check the nullable ones for absence.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AppointmentDetailRes(
    @field:SerializedName("appointment")
    val appointment: Appointment,
    @field:SerializedName("message")
    val message: String
) {
    /**
     * Only appointmentDetails, appointmentReport, thread, review and student are declared
     * nullable, so those are the parts to expect absent. date, from and to stay raw strings, with
     * no parsing or ordering check between from and to.
     */
    data class Appointment(
        @field:SerializedName("appointment_details")
        val appointmentDetails: AppointmentDetails?,
        @field:SerializedName("appointment_report")
        val appointmentReport: AppointmentReport?,
        @field:SerializedName("thread")
        val thread: ThreadRes.Thread?,
        @field:SerializedName("date")
        val date: String,
        @field:SerializedName("from")
        val from: String,
        @field:SerializedName("id")
        val id: Int,
        @field:SerializedName("review")
        val review: Review?,
        @field:SerializedName("status")
        val status: String,
        @field:SerializedName("teacher")
        val teacher: Teacher,
        @field:SerializedName("student")
        val student: Student?,
        @field:SerializedName("to")
        val to: String
    ) {
        /**
         * The is_* flags are Int, not Boolean, so callers test them numerically, and a JSON true
         * or false under those keys would fail to parse into an Int. Fields typed Any, such as
         * cancelReason, receive whatever Gson builds for the value: a String, a Double for any
         * number, a Boolean, a map for an object, a list for an array, or null.
         */
        data class AppointmentDetails(
            @field:SerializedName("appointment_id")
            val appointmentId: Int,
            @field:SerializedName("auto_complete_time")
            val autoCompleteTime: String,
            @field:SerializedName("cancel_reason")
            val cancelReason: Any,
            @field:SerializedName("company_subscription_id")
            val companySubscriptionId: Any,
            @field:SerializedName("id")
            val id: Int,
            @field:SerializedName("is_auto_schedule_session")
            val isAutoScheduleSession: Int,
            @field:SerializedName("is_company_session")
            val isCompanySession: Int,
            @field:SerializedName("is_free_unlimited_session")
            val isFreeUnlimitedSession: Int,
            @field:SerializedName("is_gift_recurring_session")
            val isGiftRecurringSession: Int,
            @field:SerializedName("is_gift_session")
            val isGiftSession: Int,
            @field:SerializedName("is_summary_session")
            val isSummarySession: Int,
            @field:SerializedName("is_trial_session")
            val isTrialSession: Int,
            @field:SerializedName("is_first_paid_session")
            val isFirstPaidSession: Int,
            @field:SerializedName("missed_appointment_image")
            val missedAppointmentImage: Any,
            @field:SerializedName("missed_appointment_note")
            val missedAppointmentNote: Any,
            @field:SerializedName("subscription_id")
            val subscriptionId: Int,
            @field:SerializedName("student_comment")
            val studentComment: String?,
            @field:SerializedName("topic")
            val topic: Topic?,
            @field:SerializedName("zoom_data")
            val zoomData: ZoomData
        ) {
            // Each material key is optional, so a topic with nothing assigned is a Topic with
            // every property null rather than an empty collection.
            data class Topic(
                @field:SerializedName("homework_article")
                val homeworkArticle: Material?,
                @field:SerializedName("homework_business_article")
                val homeworkBusinessArticle: Material?,
                @field:SerializedName("homework_grammar")
                val homeworkGrammar: Material?,
                @field:SerializedName("homework_grammar_video")
                val homeworkGrammarVideo: Material?,
                @field:SerializedName("homework_kids_article")
                val homeworkKidsArticle: Material?,
                @field:SerializedName("homework_reading_worksheet_article")
                val homeworkReadingWorksheetArticle: Material?
            ) {
                /**
                 * This is a different class from AppointmentReport.Homework.Material despite the
                 * identical keys, so one cannot be passed where the other is expected without
                 * copying fields across.
                 */
                data class Material(
                    @field:SerializedName("category")
                    val category: String,
                    @field:SerializedName("id")
                    val id: Int,
                    @field:SerializedName("image")
                    val image: String,
                    @field:SerializedName("name")
                    val name: String,
                    @field:SerializedName("type")
                    val type: String,
                    @field:SerializedName("lesson_link")
                    val lessonLink: String,
                    @field:SerializedName("lesson_file")
                    val lessonFile: String
                )
            }

            // These keys are camelCase, unlike the snake_case keys elsewhere, and Gson matches
            // names exactly, so each annotation must equal the JSON key letter for letter.
            data class ZoomData(
                @field:SerializedName("joinUrl")
                val joinUrl: String,
                @field:SerializedName("meetingId")
                val meetingId: String,
                @field:SerializedName("startUrl")
                val startUrl: String
            )
        }

        /**
         * The scores comprehension, fluency, grammar, pronunciation and vocabulary are plain Ints
         * with no range enforced, and totalScore is read as sent rather than summed from them.
         * isMailSend is a String while the other flags are Int. Gson's String adapter also accepts
         * a JSON number or boolean as text, so 1 arrives as "1".
         */
        data class AppointmentReport(
            @field:SerializedName("appointment_id")
            val appointmentId: Int,
            @field:SerializedName("comprehension")
            val comprehension: Int,
            @field:SerializedName("created_at")
            val createdAt: String,
            @field:SerializedName("file_name")
            val fileName: Any,
            @field:SerializedName("fluency")
            val fluency: Int,
            @field:SerializedName("grammar")
            val grammar: Int,
            @field:SerializedName("homework")
            val homework: Homework?,
            @field:SerializedName("id")
            val id: Int,
            @field:SerializedName("is_mail_send")
            val isMailSend: String,
            @field:SerializedName("is_submit_new_words_in_report")
            val isSubmitNewWordsInReport: Int,
            @field:SerializedName("is_submitted_summary_report")
            val isSubmittedSummaryReport: Int,
            @field:SerializedName("last_submitted_report")
            val lastSubmittedReport: LastSubmittedReport?,
            @field:SerializedName("level_name")
            val levelName: String,
            @field:SerializedName("level_description")
            val levelDescription: String,
            @field:SerializedName("pronunciation")
            val pronunciation: Int,
            @field:SerializedName("report_comment")
            val reportComment: String?,
            @field:SerializedName("report_questions")
            val reportQuestions: ReportQuestions,
            @field:SerializedName("reports")
            val reports: Reports,
            @field:SerializedName("student_comment")
            val studentComment: Any,
            @field:SerializedName("topic_of_this_session")
            val topicOfThisSession: String,
            @field:SerializedName("total_score")
            val totalScore: Int,
            @field:SerializedName("updated_at")
            val updatedAt: String,
            @field:SerializedName("vocabulary")
            val vocabulary: Int
        ) {
            // It has the same six optional keys as Topic but owns its own Material type, so the
            // details and report parts stay separately typed.
            data class Homework(
                @field:SerializedName("homework_article")
                val homeworkArticle: Material?,
                @field:SerializedName("homework_business_article")
                val homeworkBusinessArticle: Material?,
                @field:SerializedName("homework_grammar")
                val homeworkGrammar: Material?,
                @field:SerializedName("homework_grammar_video")
                val homeworkGrammarVideo: Material?,
                @field:SerializedName("homework_kids_article")
                val homeworkKidsArticle: Material?,
                @field:SerializedName("homework_reading_worksheet_article")
                val homeworkReadingWorksheetArticle: Material?
            ) {
                /**
                 * It mirrors Topic.Material, so a change to the JSON shape of materials means
                 * editing both classes in step.
                 */
                data class Material(
                    @field:SerializedName("category")
                    val category: String,
                    @field:SerializedName("id")
                    val id: Int,
                    @field:SerializedName("image")
                    val image: String,
                    @field:SerializedName("name")
                    val name: String,
                    @field:SerializedName("type")
                    val type: String,
                    @field:SerializedName("lesson_link")
                    val lessonLink: String,
                    @field:SerializedName("lesson_file")
                    val lessonFile: String
                )
            }

            // Every list here is nullable, unlike in Reports, so a missing or null key yields null
            // and callers should treat that like an empty list.
            data class LastSubmittedReport(
                @field:SerializedName("corrections")
                val corrections: List<Correction>?,
                @field:SerializedName("mispronounced_words")
                val mispronouncedWords: List<String>?,
                @field:SerializedName("new_words")
                val newWords: List<String>?
            ) {
                /**
                 * Both sides are held as single strings, not lists, even though the parent key is
                 * plural.
                 */
                data class Correction(
                    @field:SerializedName("problem_sentences")
                    val problemSentences: String,
                    @field:SerializedName("teacher_corrections")
                    val teacherCorrections: String
                )
            }

            // The annotations, not the property names, decide which keys are read, and the keys
            // here are uppercase, such as QS1.
            data class ReportQuestions(
                @field:SerializedName("QS1")
                val qS1: String,
                @field:SerializedName("QS2")
                val qS2: String,
                @field:SerializedName("QS3")
                val qS3: String
            )

            // It has the same keys as LastSubmittedReport but non-null list types, which Gson does
            // not enforce. An absent key still leaves the property null, so iterating without a
            // check can throw.
            data class Reports(
                @field:SerializedName("corrections")
                val corrections: List<Correction>,
                @field:SerializedName("mispronounced_words")
                val mispronouncedWords: List<String>,
                @field:SerializedName("new_words")
                val newWords: List<String>
            ) {
                /**
                 * It is shaped like LastSubmittedReport.Correction but is a separate type, so the
                 * two are not interchangeable.
                 */
                data class Correction(
                    @field:SerializedName("problem_sentences")
                    val problemSentences: String,
                    @field:SerializedName("teacher_corrections")
                    val teacherCorrections: String
                )
            }
        }

        /**
         * rating is a String, so callers convert it before any numeric comparison. A JSON 4 or "4"
         * both arrive as "4".
         */
        data class Review(
            @field:SerializedName("appointment_id")
            val appointmentId: Int,
            @field:SerializedName("comment")
            val comment: String,
            @field:SerializedName("id")
            val id: Int,
            @field:SerializedName("rating")
            val rating: String
        )

        /**
         * The parent declares this nullable, so the whole student may be absent.
         */
        data class Student(
            @field:SerializedName("id")
            val id: Int,
            @field:SerializedName("firstname")
            val firstname: String,
            @field:SerializedName("lastname")
            val lastname: String,
            @field:SerializedName("profile_image")
            val profileImage: String
        )

        /**
         * avgRating is text while totalRatings and countOfLastWeekRatings are Int, so an average
         * of 4.5 arrives as "4.5" and is never derived from the counts here. isActive is numeric
         * like the other flags.
         */
        data class Teacher(
            @field:SerializedName("age")
            val age: Int,
            @field:SerializedName("avg_rating")
            val avgRating: String,
            @field:SerializedName("bio")
            val bio: String,
            @field:SerializedName("count_of_last_week_ratings")
            val countOfLastWeekRatings: Int,
            @field:SerializedName("firstname")
            val firstname: String,
            @field:SerializedName("id")
            val id: Int,
            @field:SerializedName("introduction_video")
            val introductionVideo: String,
            @field:SerializedName("profile_image")
            val profileImage: String,
            @field:SerializedName("total_ratings")
            val totalRatings: Int,
            @field:SerializedName("is_active")
            val isActive: Int
        )
    }
}
