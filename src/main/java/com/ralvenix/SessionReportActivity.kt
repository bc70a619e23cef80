/*
 * Shows the report for one finished session, using an appointment passed as JSON in the launching
 * intent. onInit loads that appointment before setupViews runs. setupViews builds three list
 * adapters, wires text-to-speech playback for word and sentence taps, and then calls renderReport.
 * renderReport fills each section from the last submitted report and shows or hides it. Homework
 * entries open article, PDF or video screens through the private open methods, which reread the
 * same entry from data. Summary and trial sessions also get score figures, an analytics event and
 * a delayed level-progress animation, and the speech engine is stopped and released in onDestroy.
 */
package com.ralvenix

import adapters.NewWordAdapter
import adapters.SentenceAdapter
import adapters.WordAdapter
import com.ralvenix.databinding.ActivitySessionReportBinding
import com.facebook.appevents.AppEventsLogger
import android.content.Intent
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ralvenix.objects.AppointmentDetailRes
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import java.util.Locale

/**
 * The activity acts as its own speech listener, so the engine built in setupViews reports back
 * through onInit(status). That callback is separate from the no-argument onInit that the base
 * class calls.
 */
class SessionReportActivity : BaseActivity<ActivitySessionReportBinding>(), TextToSpeech.OnInitListener {
    override val bindingInflater: (LayoutInflater) -> ActivitySessionReportBinding =
        ActivitySessionReportBinding::inflate
    /**
     * All three adapters are created in setupViews before renderReport fills them, so renderReport
     * must not run any earlier.
     */
    lateinit var wordAdapter: WordAdapter
    lateinit var newWordAdapter: NewWordAdapter
    lateinit var sentenceAdapter: SentenceAdapter

    /**
     * Only this class can assign it, and every caller uses a safe call, so speech requests do
     * nothing while it is still null.
     */
    var tts: TextToSpeech? = null
        private set
    /**
     * Set only by loadAppointmentFromIntent, and only when the intent carries a "data" extra that
     * Gson can parse. setupViews and renderReport both read it without checking.
     */
    lateinit var data: AppointmentDetailRes


    /**
     * The order matters: data must be assigned before setupViews, which reads it both directly and
     * through renderReport.
     */
    override fun onInit() {
        setupToolbar()
        loadAppointmentFromIntent()
        setupViews()
    }

    /**
     * Sets up all views and click listeners
     */
    private fun setupViews() {
        // Set toolbar title
        val text = getString(R.string.session_report_title)
        setToolbarTitle(text)
        // Passing this as the listener means the language is set later in onInit(status), once the
        // engine has finished starting.
        tts = TextToSpeech(this, this)
        wordAdapter = WordAdapter(currentActivity())
        binding.rvWords.adapter = wordAdapter
        // Tapping a word speaks it, and nothing is spoken when getWord returns null. QUEUE_FLUSH
        // drops any utterance still waiting, so the latest tap is heard at once.
        wordAdapter.setOnWordClickListener(object: WordAdapter.OnWordClickListener{
            override fun onWordClick(position: Int) {
                val word = wordAdapter.getWord(position)
                word?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, null) }
            }
        })

        newWordAdapter = NewWordAdapter(currentActivity())
        binding.rvNewWords.adapter = newWordAdapter
        // New-word taps go to a handler that does nothing with the position, so these rows never
        // produce speech.
        newWordAdapter.setOnNewWordClickListener(NewWordClickListener())

        sentenceAdapter = SentenceAdapter(currentActivity())
        binding.rvSentences.adapter = sentenceAdapter
        // Each correction row has two tap targets, both read from the same correction object: one
        // speaks the learner's problem sentence, the other the teacher's corrected version.
        sentenceAdapter.setOnSentenceClickListener(object: SentenceAdapter.OnSentenceClickListener{
            override fun onProblemSentenceClick(position: Int) {
                val correction = sentenceAdapter.getCorrection(position)
                tts?.speak(correction.problemSentences, TextToSpeech.QUEUE_FLUSH, null, null)
            }

            override fun onTeacherCorrectionClick(position: Int) {
                val correction = sentenceAdapter.getCorrection(position)
                tts?.speak(correction.teacherCorrections, TextToSpeech.QUEUE_FLUSH, null, null)
            }

        })

        // Opens the word list screen; whether this button shows at all is decided later in
        // renderReport.
        binding.btnClick.setOnClickListener {
            openWordsActivity(this, it)
        }
        // The AI homework button is made visible only when the appointment has a thread and it is
        // either a trial session or AI chat is enabled. Otherwise its layout visibility is left
        // unchanged.
        data.appointment.thread?.let {
            if (data.appointment.appointmentDetails?.isTrialSession == 1 || AppUtils.isAiChatEnabled(
                    currentActivity()
                )
            ) {
                binding.btnAIHomework.visibility = View.VISIBLE
            }
        }
        binding.btnAIHomework.setOnClickListener {
            openAIChat(this, it)

        }
        binding.btnInvite.setOnClickListener {
            openSupport(this, it)
        }
        // Runs last because it fills the adapters created above.
        renderReport()
    }

    /**
     * Gson turns the "data" string extra into the appointment object. If the key is missing,
     * nothing is assigned; if parsing throws, the exception is printed and data also stays
     * unassigned.
     */
    private fun loadAppointmentFromIntent() {
        try {
            if (intent.extras != null && intent.extras!!.containsKey("data")) {
                data = Gson().fromJson(
                    intent.getStringExtra("data"),
                    AppointmentDetailRes::class.java
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The whole report is hidden first and shown again only once a submitted report exists. With
     * no submitted report, the method returns before touching any other section.
     */
    fun renderReport() {
        binding.llMain.visibility = View.GONE
        if (data.appointment.appointmentReport!!.lastSubmittedReport == null) {
            return
        } else {
            binding.llMain.visibility = View.VISIBLE
        }


        // The invite button shows only when isFirstPaidSession is 1, and is left alone when
        // appointment details are absent.
        if (data.appointment.appointmentDetails != null) {
            binding.btnInvite.visibility =
                if (data.appointment.appointmentDetails?.isFirstPaidSession == 1) View.VISIBLE else View.GONE
        }

        // Every list section follows the same rule: a non-empty list goes to its adapter, while a
        // null or empty one hides the section. A filled section keeps its layout visibility rather
        // than being forced visible.
        if (!data.appointment.appointmentReport!!.lastSubmittedReport?.mispronouncedWords.isNullOrEmpty()) {
            wordAdapter.setWords(data.appointment.appointmentReport!!.lastSubmittedReport?.mispronouncedWords!!)
        } else {
            binding.llWords.visibility = View.GONE
        }

        if (!data.appointment.appointmentReport!!.lastSubmittedReport?.newWords.isNullOrEmpty()) {
            newWordAdapter.setNewWords(data.appointment.appointmentReport!!.lastSubmittedReport?.newWords!!)
        } else {
            binding.llNewWords.visibility = View.GONE
        }

        // The button's visibility depends only on the app setting, not on whether any words were
        // found.
        binding.btnClick.visibility = if (AppUtils.isClickEnabled(currentActivity())) View.VISIBLE else View.GONE

        if (!data.appointment.appointmentReport!!.lastSubmittedReport?.corrections.isNullOrEmpty()) {
            sentenceAdapter.setSentences(data.appointment.appointmentReport!!.lastSubmittedReport?.corrections!!)
        } else {
            binding.llSentence.visibility = View.GONE
        }

        // A null or empty comment hides the comment section; otherwise the text is shown as is.
        if (data.appointment.appointmentReport!!.reportComment.isNullOrEmpty()) {
            binding.llComment.visibility = View.GONE
        } else {
            binding.tvComment.text = data.appointment.appointmentReport!!.reportComment ?: ""
        }

        // The homework container is visible when at least one of the six material types is
        // present. Each present type then gets its row shown with an image, a title (empty when
        // the name is null) and a click handler. Absent types keep the layout's visibility.
        if (data.appointment.appointmentReport!!.homework != null) {
            binding.llHomework.visibility =
                if (data.appointment.appointmentReport!!.homework!!.homeworkArticle != null || data.appointment.appointmentReport!!.homework!!.homeworkGrammar != null || data.appointment.appointmentReport!!.homework!!.homeworkBusinessArticle != null || data.appointment.appointmentReport!!.homework!!.homeworkKidsArticle != null || data.appointment.appointmentReport!!.homework!!.homeworkGrammarVideo != null || data.appointment.appointmentReport!!.homework!!.homeworkReadingWorksheetArticle != null) View.VISIBLE else View.GONE


            if (data.appointment.appointmentReport!!.homework!!.homeworkArticle != null) {
                binding.llArticle.visibility = View.VISIBLE
                AppUtils.loadImage(
                    binding.img,
                    data.appointment.appointmentReport!!.homework!!.homeworkArticle!!.image,
                    R.drawable.placeholder
                )
                binding.tvTopic.text =
                    data.appointment.appointmentReport!!.homework!!.homeworkArticle!!.name ?: ""
                binding.llArticle.setOnClickListener {
                    openArticleMaterial(this, it)
                }
            }
            if (data.appointment.appointmentReport!!.homework!!.homeworkBusinessArticle != null) {
                binding.llBusinessArticle.visibility = View.VISIBLE
                AppUtils.loadImage(
                    binding.imgBusinessArticle,
                    data.appointment.appointmentReport!!.homework!!.homeworkBusinessArticle!!.image,
                    R.drawable.placeholder
                )
                binding.tvTopicBusinessArticle.text =
                    data.appointment.appointmentReport!!.homework!!.homeworkBusinessArticle!!.name
                        ?: ""
                binding.llBusinessArticle.setOnClickListener {
                    openBusinessArticleMaterial(this, it)
                }
            }
            if (data.appointment.appointmentReport!!.homework!!.homeworkGrammar != null) {
                binding.llGrammar.visibility = View.VISIBLE
                AppUtils.loadImage(
                    binding.imgGrammar,
                    data.appointment.appointmentReport!!.homework!!.homeworkGrammar!!.image,
                    R.drawable.placeholder
                )
                binding.tvTopicGrammar.text =
                    data.appointment.appointmentReport!!.homework!!.homeworkGrammar!!.name ?: ""
                binding.llGrammar.setOnClickListener {
                    openGrammarMaterial(this, it)
                }
            }
            if (data.appointment.appointmentReport!!.homework!!.homeworkReadingWorksheetArticle != null) {
                binding.llReadingWorksheet.visibility = View.VISIBLE
                AppUtils.loadImage(
                    binding.imgReadingWorksheet,
                    data.appointment.appointmentReport!!.homework!!.homeworkReadingWorksheetArticle!!.image,
                    R.drawable.placeholder
                )
                binding.tvReadingWorksheet.text =
                    data.appointment.appointmentReport!!.homework!!.homeworkReadingWorksheetArticle!!.name
                        ?: ""
                binding.llReadingWorksheet.setOnClickListener {
                    openReadingWorksheetMaterial(this, it)
                }
            }
            // Kids material opens the PDF viewer instead of the article detail screen used by the
            // article and grammar rows.
            if (data.appointment.appointmentReport!!.homework!!.homeworkKidsArticle != null) {
                binding.llKidsLesson.visibility = View.VISIBLE
                AppUtils.loadImage(
                    binding.imgKidsLesson,
                    data.appointment.appointmentReport!!.homework!!.homeworkKidsArticle!!.image,
                    R.drawable.placeholder
                )
                binding.tvKidsLessons.text =
                    data.appointment.appointmentReport!!.homework!!.homeworkKidsArticle!!.name ?: ""
                binding.llKidsLesson.setOnClickListener {
                    openPdfMaterial(this, it)
                }
            }
            // A grammar video opens the full-screen video player rather than a detail screen.
            if (data.appointment.appointmentReport!!.homework!!.homeworkGrammarVideo != null) {
                binding.llGrammarVideo.visibility = View.VISIBLE
                AppUtils.loadImage(
                    binding.imgGrammarVideo,
                    data.appointment.appointmentReport!!.homework!!.homeworkGrammarVideo!!.image,
                    R.drawable.placeholder
                )
                binding.tvGrammarVideo.text =
                    data.appointment.appointmentReport!!.homework!!.homeworkGrammarVideo!!.name ?: ""
                binding.llGrammarVideo.setOnClickListener {
                    openVideoMaterial(this, it)
                }
            }
        }

        // The assessment block appears when either the summary flag or the trial flag equals 1.
        // Each time this runs, the same event name is logged to Firebase, AppsFlyer and the
        // Facebook logger.
        if (data.appointment.appointmentDetails?.isSummarySession == 1 || data.appointment.appointmentDetails?.isTrialSession == 1) {
            FirebaseAnalytics.getInstance(currentActivity()).logEvent("level_report_viewed", null)
            AppsFlyerLib.getInstance().logEvent(currentActivity(), "level_report_viewed", null)
            AppEventsLogger.newLogger(currentActivity()).logEvent("level_report_viewed", null)
            binding.llAssessmentReport.visibility = View.VISIBLE
            binding.tvSessionReport.visibility = View.VISIBLE

            var fluency = data.appointment.appointmentReport!!.fluency
            // Sub-scores under 100 are multiplied by ten, while 100 and above are shown unchanged:
            // 7 shows as 70, and 150 stays 150. The same rule is repeated for the other four
            // sub-scores below.
            fluency = if (fluency < 100) fluency * 10 else fluency
            binding.tvFluency.text = "" + fluency

            var grammar = data.appointment.appointmentReport!!.grammar
            grammar = if (grammar < 100) grammar * 10 else grammar
            binding.tvGrammer.text = "" + grammar

            var pronunication = data.appointment.appointmentReport!!.pronunciation
            pronunication = if (pronunication < 100) pronunication * 10 else pronunication
            binding.tvPronunciation.text = "" + pronunication

            var comprehension = data.appointment.appointmentReport!!.comprehension
            comprehension = if (comprehension < 100) comprehension * 10 else comprehension
            binding.tvComprehension.text = "" + comprehension

            var lexical = data.appointment.appointmentReport!!.vocabulary
            lexical = if (lexical < 100) lexical * 10 else lexical
            binding.tvLexical.text = "" + lexical

            binding.tvDescription.text = data.appointment.appointmentReport!!.levelDescription ?: ""

            // totalScore is used unscaled; it drives the level number, the current and next level
            // texts, and the animation.
            val score = data.appointment.appointmentReport!!.totalScore
            binding.tvLevelDes.text = AppUtils.getLevelDescription(currentActivity(), score)
            binding.tvLevel.text = String.format(getString(R.string.level_format), AppUtils.getLevel(score).toString())
            binding.tvCurrentLevel.text = AppUtils.getLevelDescription(currentActivity(), score)
            binding.tvNextLevel.text = AppUtils.getNextLevelDescription(currentActivity(), score)
            // These logs print the level bounds and a progress value computed with the same
            // formula the level bar uses for levels above 1.
            AppLogger.log("min", AppUtils.getLevelMinScore(score).toString() + "")
            AppLogger.log("max", AppUtils.getLevelMaxScore(score).toString() + "")
            AppLogger.log(
                "progress",
                (score - (AppUtils.getLevelMinScore(score) - 1)).toString() + ""
            )
            // A Handler built without a looper posts to the calling thread's looper, so the
            // animation starts on the same thread 500 ms after the layout was filled.
            Handler().postDelayed({
                animateLevelProgress(binding, score)
            }, 500)
        } else {
            binding.llAssessmentReport.visibility = View.GONE
            binding.tvSessionReport.visibility = View.GONE
        }
    }


    /**
     * Every open method rereads its homework entry from data with non-null assertions. They are
     * reached only from click handlers that renderReport sets when that entry is non-null. The
     * article variants all target ArticleDetailActivity and are told apart only by the
     * material_type label sent with the id.
     */
    private fun  openArticleMaterial(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), ArticleDetailActivity::class.java)
        intent.putExtra("id", activity.data.appointment.appointmentReport!!.homework!!.homeworkArticle!!.id)
        intent.putExtra("material_type", "ARTICLE")
        AppUtils.launchActivity(activity, intent)
    }

    private fun  openBusinessArticleMaterial(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), ArticleDetailActivity::class.java)
        intent.putExtra(
            "id",
            activity.data.appointment.appointmentReport!!.homework!!.homeworkBusinessArticle!!.id
        )
        intent.putExtra("material_type", "BUSINESS ARTICLE")
        AppUtils.launchActivity(activity, intent)
    }
    private fun  openGrammarMaterial(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), ArticleDetailActivity::class.java)
        intent.putExtra("id", activity.data.appointment.appointmentReport!!.homework!!.homeworkGrammar!!.id)
        intent.putExtra("material_type", "GRAMMAR")
        AppUtils.launchActivity(activity, intent)
    }
    private fun  openReadingWorksheetMaterial(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), ArticleDetailActivity::class.java)
        intent.putExtra(
            "id",
            activity.data.appointment.appointmentReport!!.homework!!.homeworkReadingWorksheetArticle!!.id
        )
        intent.putExtra("material_type", "READING WORKSHEET")
        AppUtils.launchActivity(activity, intent)
    }
    /**
     * The PDF viewer receives the kids material's name as its title and its lesson file as the
     * link.
     */
    private fun  openPdfMaterial(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), PDFViewerActivity::class.java)
        intent.putExtra(
            "title",
            activity.data.appointment.appointmentReport!!.homework!!.homeworkKidsArticle!!.name
        )
        intent.putExtra(
            "link",
            activity.data.appointment.appointmentReport!!.homework!!.homeworkKidsArticle!!.lessonFile
        )
        AppUtils.launchActivity(activity, intent)
    }

    /**
     * Only the lesson link is passed; the player gets no title or id.
     */
    private fun  openVideoMaterial(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), FullScreenVideoActivity::class.java)
        intent.putExtra(
            "videoLink",
            activity.data.appointment.appointmentReport!!.homework!!.homeworkGrammarVideo!!.lessonLink
        )
        AppUtils.launchActivity(activity, intent)
    }
    /**
     * The isFromReport flag lets the words screen know it was opened from this report.
     */
    private fun  openWordsActivity(activity: SessionReportActivity, it: View){
        val intent = Intent(activity.currentActivity(), WordsActivity::class.java)
        intent.putExtra("isFromReport", true)
        AppUtils.launchActivity(activity, intent)
    }

    /**
     * The topic label joins the appointment date and start time. It converts that text between
     * identical patterns, then into the "EEE, dd MMM yyyy" pattern (short weekday, day, short
     * month name, year). The thread and the whole appointment are sent as JSON strings for the AI
     * screen to parse back.
     */
    private fun openAIChat(activity: SessionReportActivity, view: View) {
        val appointment = activity.data.appointment
        val topic = AppUtils.convertDateFormat(
            AppUtils.convertDateFormat(
                appointment.date + " " + appointment.from,
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
            ), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy"
        )
        val intent = Intent(activity.currentActivity(), AIActivity::class.java)
        intent.putExtra(
            "thread",
            Gson().toJson(activity.data.appointment.thread)
        )
        intent.putExtra(
            "appointment",
            Gson().toJson(activity.data.appointment)
        )
        intent.putExtra("topic", topic)
        AppUtils.launchActivity(activity, intent)
    }

    /**
     * Support handling is delegated entirely to AppUtils using the current activity.
     */
    private fun openSupport(activity: SessionReportActivity, it: View) {
        AppUtils.openSupport(activity.currentActivity())
    }


    override fun onDestroy() {
        // Stops any utterance in progress and releases the engine before the activity is torn down.
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    /**
     * Called by the engine once it has started. If startup fails, no language is set and later
     * speak calls go to an engine that did not start successfully.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // set US English as language for tts
            tts?.setLanguage(Locale.US)
        }
    }

    companion object {


        /**
         * Animates level progress with smooth transition
         */
        private fun animateLevelProgress(binding: ActivitySessionReportBinding, score: Int) {

            // Called only from the delayed post in renderReport. The score label counts up from 0
            // to the unscaled total.
            binding.tvScore.setAnimationDuration(1500)
                .countAnimation(0, score)

            // Resetting to 0 makes the bar animate up from empty. It then gets score divided by
            // ten with integer division, so 455 gives 45.
            binding.progressScore.progress = 0
            binding.progressScore.setProgressCompat(score / 10, true)
            // On level 1 the bar shows half the distance above the level minimum. For example, a
            // minimum of 0 and a score of 80 give 40. Other levels count from one below their
            // minimum, so a minimum of 301 and a score of 350 give 50.
            if (AppUtils.getLevel(score) == 1) {
                val actualProgress = (score - AppUtils.getLevelMinScore(score)) / 2
                binding.progressLevel.setProgressCompat(actualProgress, true)
            } else {
                val actualProgress = (score - (AppUtils.getLevelMinScore(score) - 1))
                binding.progressLevel.setProgressCompat(actualProgress, true)
            }
        }
    }
}
