/*
 * Runs the learner's home screen. It loads the user's profile, session counts, score and next
 * appointment, and below them it fills a paged, filterable grid of teachers. onResume drives the
 * work: a signed-in user gets fetchUserData, whose UserDataHandler paints the dashboard and whose
 * onComplete starts the teacher list once the grid is empty, while a signed-out user with an empty
 * grid goes straight to fetchTeachers. Teacher paging shares page, loading, endReached and filter
 * between fetchTeachers, the scroll listener from observeScroll, the filter sheet and
 * TeacherListHandler. The showProgress flag separates the first user fetch, which does one-time
 * setup and full animations, from later refreshes, while notification intents, local broadcasts
 * and dialogs send the user on to other screens.
 */
package com.ralvenix

import adapters.CoachGridAdapter
import com.ralvenix.databinding.ActivityUserMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.facebook.appevents.AppEventsLogger
import com.ralvenix.objects.AppointmentDetailRes
import com.ralvenix.objects.FilterRes
import com.ralvenix.objects.TeacherNewRes
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.BackPressState
import com.ralvenix.utils.RequestBuilder
import okhttp3.RequestBody
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.LinkGenerator
import com.appsflyer.share.ShareInviteHelper
import com.common.view.CountAnimationTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

/**
 * Screen contents come from ActivityUserMainBinding through bindingInflater, and onInit is where
 * all wiring starts.
 */
class MainUserActivity : BaseActivity<ActivityUserMainBinding>() {
    /**
     * Registered in onInit and unregistered in onDestroy. It is lateinit, so onDestroy throws
     * UninitializedPropertyAccessException if onInit never ran, and its try block catches that.
     */
    private lateinit var commonReceiver: CommonReceiver
    override val bindingInflater: (LayoutInflater) -> ActivityUserMainBinding =
        ActivityUserMainBinding::inflate

    /**
     * The order of setup matters here. The receiver and back handler go in first.
     * readNavigateExtra must run before setupViews, because setupViews reads navigateToBook.
     * setupViews creates the adapter that onResume later reads.
     */
    override fun onInit() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("update_profile")
        intentFilter.addAction("SESSIONS_ADDED_FROM_ADMIN_PANEL")
        commonReceiver = CommonReceiver()
        // The receiver hears two things: profile updates and sessions granted from elsewhere.
        // CommonReceiver handles both, and it only gets them while this activity is registered.
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(commonReceiver, intentFilter)

        // Registered with this activity as the lifecycle owner. The callback is therefore only
        // active while the activity is at least started, and it is removed on destroy.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                try {
                    // A back press first closes whatever dismissible() returns, if that is
                    // showing. It then returns, so the press never reaches the exit logic.
                    val dismissible = dismissible()
                    if (dismissible != null) {
                        if (dismissible.isShowing()) {
                            dismissible.dismiss()
                            return
                        }
                    }
                    // Exiting takes two presses. The first is recorded through BackPressState with
                    // a 2000 ms argument and shows a toast. A later press for which canExit()
                    // returns true closes the activity.
                    if (BackPressState.canExit()) {
                        AppUtils.closeActivity(this@MainUserActivity)
                    } else {
                        BackPressState.markBackPress(2000L)
                        AppUtils.showToast(
                            this@MainUserActivity,
                            getString(R.string.press_back_again_to_exit)
                        )
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
        setupToolbar(1)
        setupNavigation()

        // Must run before setupViews, which launches the booking screen when this extra asked for
        // it.
        readNavigateExtra()
        setupViews()
    }

    /**
     * Assigned in setupViews. The span lookup, onResume, resetPagination and the response handlers
     * all read it, and reading it before setupViews has assigned it throws.
     */
    lateinit var coachGridVerticalAdapter: CoachGridAdapter

    /**
     * Wires every fixed control on the screen once. The parts that depend on data are filled later
     * by the response handlers.
     */
    private fun setupViews() {
        setToolbarTitle(getString(R.string.title_home))
        // Concatenating with an empty string turns whatever getUserId returns into a String; a
        // null value becomes the text "null".
        FirebaseCrashlytics.getInstance().setUserId("" + AppUtils.getUserId(currentActivity()))

        binding.tvPlaceholderText.text =
            getString(R.string.teachers_placeholder)

        // The preference defaults to true, so a fresh install blinks. Alpha fades from 1 to 0 over
        // 1000 ms and then reverses, repeating without end, until the user taps the icon.
        if (AppUtils.getBooleanPreference(this, "need_to_blink", true)) {
            val anim = AlphaAnimation(1f, 0f)
            anim.duration = 1000
            anim.interpolator =
                LinearInterpolator()
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            binding.ivBlink.startAnimation(anim)
        }

        // A tap saves the flag so later launches skip the animation. It then shows the score info
        // dialog and stops the animation that is running.
        binding.ivBlink.setOnClickListener {
            AppUtils.savePreference(
                this,
                "need_to_blink",
                false
            )
            showErrorDialog()
            binding.ivBlink.clearAnimation()
        }
        binding.btnFilter.setOnClickListener { showFilterSheet() }
        binding.btnAutoSchedule.setOnClickListener {
            AppUtils.launchActivity(
                this, Intent(
                    currentActivity(),
                    AutoScheduleActivity::class.java
                )
            )
        }

        // navigateToBook was set by readNavigateExtra from the needToNavigateBook extra of the
        // launching intent.
        if (navigateToBook) {
            AppUtils.launchActivity(
                this,
                Intent(
                    currentActivity(),
                    BookAppointment2Activity::class.java
                )
            )
            // Removes the extra from the activity's intent, so later reads of getIntent() no
            // longer see the request. The navigateToBook field keeps its value.
            intent.removeExtra("needToNavigateBook")
        }
        binding.btnAppointments.setOnClickListener { v: View? ->
            AppUtils.launchActivity(
                this@MainUserActivity,
                Intent(
                    currentActivity(),
                    AppointmentsActivity::class.java
                )
            )
        }

        // Two columns scrolling vertically. The span lookup below decides, for each position, how
        // many of the two columns a cell takes.
        val gridLayoutManager = GridLayoutManager(currentActivity(), 2)
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL)
        // The lookup reads coachGridVerticalAdapter only at layout time, so it works even though
        // the adapter is assigned a few lines below. With 5 items, positions 0 to 3 fill two rows
        // of two and position 4 takes both columns. With 4 items, position 3 stretches across a
        // row and position 2 sits alone on its row.
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The last cell spans the whole row
                if (position == coachGridVerticalAdapter.itemCount - 1) {
                    return 2
                }
                return 1
            }
        })
        coachGridVerticalAdapter = CoachGridAdapter(currentActivity())
        binding.rvCoaches.adapter =
            coachGridVerticalAdapter
        binding.rvCoaches.layoutManager =
            gridLayoutManager
        // Positions come from the adapter and are mapped back to teacher data through getItem.
        coachGridVerticalAdapter.setListener(object : CoachGridAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                val teacherRes = coachGridVerticalAdapter.getItem(position)
                val intent = Intent(currentActivity(), TeacherDetailActivity::class.java)
                intent.putExtra("teacherId", teacherRes.id)
                AppUtils.launchActivity(this@MainUserActivity, intent)
            }

            override fun onPlayVideo(position: Int) {
                val teacherRes = coachGridVerticalAdapter.getItem(position)
                // A teacher whose introductionVideo is null throws a NullPointerException at the
                // !! here.
                openVideo(currentActivity(), teacherRes.introductionVideo!!)
            }

            override fun onActionClick(position: Int) {
            }
        })


        binding.btnBookAppointment.setOnClickListener { v: View? ->
            AppUtils.launchActivity(
                this@MainUserActivity, Intent(
                    currentActivity(), BookAppointment2Activity::class.java
                )
            )
        }

        // Tab 0 shows the free pair and any other tab shows the paid pair. UserDataHandler fills
        // the remaining counts from the current month and the next month, and both totals from
        // totalSessions.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val index = tab!!.position
                if (index == 0) {
                    binding.tvRemaining.text = remainingFreeSessions.toString()
                    binding.tvTotal.text = totalFreeSessions.toString()
                } else {
                    binding.tvRemaining.text = remainingPaidSessions.toString()
                    binding.tvTotal.text = totalPaidSessions.toString()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // The launch intent is handled here. Notifications that arrive while the activity is
        // already running come in through onNewIntent instead.
        handleNotificationIntent(intent)
    }

    /**
     * Assigned only by showLevelProgressDialog. Its button and close listeners dismiss through
     * this field.
     */
    lateinit var dialog: AlertDialog
    /**
     * Shows the score info message with one OK button that only closes it. It opens from the
     * blinking icon, and from the level dialog's button when no new level was reached.
     */
    fun showErrorDialog() {
        val mBuilder = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.dialog_title))
            .setMessage(getString(R.string.score_info_message))
            .setPositiveButton(
                getString(R.string.ok)
            ) { dialogInterface: DialogInterface?, _: Int ->
            }
        // This local dialog hides the field of the same name, so showing it leaves the dialog
        // field untouched.
        val dialog = mBuilder.create()
        dialog.show()
    }

    /**
     * The reminder_info text gets one clickable span over a character range that depends on the
     * language. "iw", "pl", "es" and "en" each have their own offsets, and any other language
     * shows the text with no link. setSpan throws IndexOutOfBoundsException when a range ends past
     * the string, so these offsets have to follow the translated texts.
     */
    fun showInfoLinks() {
        binding.tvInfo.visibility =
            View.VISIBLE
        val builder = SpannableString(
            getString(R.string.reminder_info)
        )
        when (AppUtils.getLanguage(currentActivity())) {
            "iw" -> {
                builder.setSpan(
                    MainUserActivity.ReminderLinkSpan(currentActivity()),
                    50,
                    57,
                    0
                )
            }

            "pl" -> {
                builder.setSpan(
                    MainUserActivity.ReminderLinkSpan(currentActivity()),
                    57,
                    69,
                    0
                )
            }

            "es" -> {
                builder.setSpan(
                    MainUserActivity.ReminderLinkSpan(currentActivity()),
                    76,
                    89,
                    0
                )
            }

            "en" -> {
                builder.setSpan(
                    MainUserActivity.ReminderLinkSpan(currentActivity()),
                    62,
                    70,
                    0
                )
            }
        }


        // Without LinkMovementMethod, the TextView does not pass taps on to ClickableSpan.onClick,
        // and the reminder link would not react.
        binding.tvInfo.movementMethod =
            LinkMovementMethod.getInstance()

        binding.tvInfo.text = builder
    }

    /**
     * Runs every time the screen comes back, which is why data refreshing lives here and not in
     * onInit.
     */
    override fun onResume() {
        super.onResume()

        // The flag turns false once the user taps the reminder link in ReminderLinkSpan, so the
        // info line is gone on the next resume.
        if (AppUtils.getBooleanPreference(this, "need_to_show_info", true)) {
            showInfoLinks()
        } else {
            binding.tvInfo.visibility =
                View.GONE
        }

        // A signed-in user gets the teacher list after the user data, through
        // UserDataHandler.onComplete. Others fetch teachers here, and only while the grid is
        // empty, so coming back to the screen keeps the pages already loaded.
        if (AppUtils.isUserLoggedIn(currentActivity())) {
            fetchUserData()
        } else if (coachGridVerticalAdapter.itemCount == 0) {
            observeScroll()
            fetchTeachers(true)
        }
    }


    /**
     * When the activity is already on top, a new notification intent arrives here and is routed
     * like the launch intent. setIntent is not called, so getIntent() still returns the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Dismisses the AI practice dialog when the screen is left. The isInitialized check avoids
     * touching the lateinit before showAiPracticeDialog has ever run.
     */
    override fun onPause() {
        super.onPause()
        if (::aiDialog.isInitialized) {
            if (aiDialog.isShowing) {
                aiDialog.dismiss()
            }
        }
    }

    /**
     * One-time preference migrations, called from UserDataHandler after the first successful user
     * fetch. Each flag defaults to true and is saved as false after its step, so each step runs at
     * most once per install.
     */
    fun runStartupMigrations() {
        if (AppUtils.getBooleanPreference(this, "need_to_clear_words_3_aug", true)) {
            AppUtils.removePreference(this, "words")
            AppUtils.savePreference(
                this,
                "need_to_clear_words_3_aug",
                false
            )
        }

        // Both flags must be true. While daily word notifications are turned off, the reset flag
        // stays true, so the alarm gets scheduled on a later run once they are turned on again.
        if (AppUtils.getBooleanPreference(this, "need_to_reset_alarm_7_aug", true) && AppUtils.getBooleanPreference(
                this,
                "is_daily_word_notification_enabled",
                true
            )
        ) {
            AppLogger.log("Alarm", "set")
            AppUtils.scheduleDailyWordNotification(applicationContext)
            AppUtils.savePreference(
                this,
                "need_to_reset_alarm_7_aug",
                false
            )
        } else {
            AppLogger.log("Alarm", "skip")
        }
    }

    /**
     * Set on the first observeScroll call and never cleared, so the repeated calls from onResume
     * and onComplete return early.
     */
    private var scrollObserved = false

    /**
     * Loads the next page as the user nears the bottom of scrollContainer. No fetch is made while
     * a request is in flight or after an empty page has set endReached.
     */
    fun observeScroll() {
        // One listener serves every later page.
        if (scrollObserved) return
        scrollObserved = true
        binding.scrollContainer.viewTreeObserver.addOnScrollChangedListener(
            object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    // The bottom edge of the last child marks where the content ends.
                    val view =
                        binding.scrollContainer.getChildAt(binding.scrollContainer.childCount - 1)
                    // diff is the content height, in pixels, still below the visible window. For
                    // example, a last-child bottom of 5000, a container height of 2000 and a
                    // scrollY of 2200 give 5000 - 4200 = 800. That is under the 1000 threshold, so
                    // the next page loads; a scrollY of 1500 gives 1500, and nothing happens.
                    val diff =
                        view.bottom - (binding.scrollContainer.height + binding.scrollContainer.scrollY)
                    val threshold = 1000
                    // Scroll events fire many times during one gesture. loading is set by
                    // fetchTeachers and cleared in TeacherListHandler.onComplete, which stops
                    // these events from stacking up requests.
                    if (diff < threshold && !loading && !endReached) fetchTeachers(false)
                }
            })
    }

    /**
     * True when the launching intent carried needToNavigateBook as true. It is read in setupViews.
     */
    private var navigateToBook = false

    /**
     * The containsKey check keeps the default false when the extra is absent. Any exception is
     * printed and navigation is skipped.
     */
    private fun readNavigateExtra() {
        try {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("needToNavigateBook")) {
                    navigateToBook = intent.getBooleanExtra("needToNavigateBook", false)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Pagination
    var loading = false
    /**
     * loading stays true from fetchTeachers until TeacherListHandler.onComplete. endReached turns
     * true when a page comes back empty and is cleared only by resetPagination.
     */
    var endReached = false


    /**
     * Maps the notification_type extra to a destination screen; a null or unknown type does
     * nothing. Each target intent carries both CLEAR_TOP and SINGLE_TOP. An instance already on
     * the back stack is therefore brought forward with the screens above it cleared, and if it is
     * on top it receives the intent in onNewIntent.
     */
    fun handleNotificationIntent(intent: Intent) {
        if (intent.hasExtra("notification_type")) {
            val type: String? = intent.getStringExtra("notification_type")
            if (type != null) {
                when (type) {
                    "subscribed_date_open", "schedule_session", "subscribed_time_open" -> {
                        val _intent = Intent(currentActivity(), TeacherDetailActivity::class.java)
                        // teacher_id and appointment_id arrive as strings and are turned into Int
                        // before being passed on. A missing id gives null through the safe call.
                        _intent.putExtra("teacherId", intent.getStringExtra("teacher_id")?.toInt())
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }
                    "session_completed", "session_reminder", "session_canceled", "session_missed" -> {
                        val _intent = Intent(currentActivity(), AppointmentDetailActivity::class.java)
                        _intent.putExtra(
                            "appointmentId",
                            intent.getStringExtra("appointment_id")?.toInt()
                        )
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }
                    "sessions_canceled", "sessions_scheduled" -> {
                        // Both types open the appointments list. The type extra selects
                        // "cancelled" for cancellations and "pending" for scheduled sessions.
                        val _intent = Intent(currentActivity(), AppointmentsActivity::class.java)
                        if (type == "sessions_canceled") {
                            _intent.putExtra("type", "cancelled")
                        }
                        if (type == "sessions_scheduled") {
                            _intent.putExtra("type", "pending")
                        }
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }
                    "auto_schedule_modified" -> {
                        val _intent = Intent(currentActivity(), AutoScheduleActivity::class.java)
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }
                    "payment_failed" -> {
                        val _intent = Intent(currentActivity(), MembershipActivity::class.java)
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }
                    "schedule_trial_session" -> {
                        val _intent = Intent(currentActivity(), BookAppointment2Activity::class.java)
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }
                    "invite_friend" -> {
                        val _intent = Intent(currentActivity(), InviteFriendActivity::class.java)
                        _intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this, _intent)
                    }

                }
            }
        }
    }

    // Filter
    private var filter = FilterRes()

    /**
     * Builds the filter sheet from the activity-wide filter, so reopening it shows the last
     * applied choices. Apply writes the controls back into filter, and Clear All replaces filter
     * with a fresh FilterRes. Both then reset paging and request page one. Closing the sheet any
     * other way leaves filter as it was.
     */
    fun showFilterSheet() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(
            R.layout.bottom_sheet_filter, null
        )
        val tvClearAll = view.findViewById<TextView>(R.id.tvClearAll)
        val tvApply = view.findViewById<TextView>(R.id.tvApply)
        val toggleSlot =
            view.findViewById<MaterialButtonToggleGroup>(R.id.toggleTimeSlot)
        val chipGroup =
            view.findViewById<ChipGroup>(R.id.chipGroupDays)
        val toggleGender =
            view.findViewById<MaterialButtonToggleGroup>(R.id.toggleGender)
        val toggleEnglishType =
            view.findViewById<MaterialButtonToggleGroup>(R.id.toggleEnglishType)
        // Values outside the listed strings, an empty one included, leave the toggle group with
        // nothing checked.
        when (filter.gender) {
            "male" -> toggleGender.check(
                R.id.btnMale
            )

            "female" -> toggleGender.check(
                R.id.btnFemale
            )

            "other" -> toggleGender.check(
                R.id.btnOther
            )
        }
        when (filter.englishType) {
            "beginner" -> toggleEnglishType.check(
                R.id.btnBeginner
            )

            "business" -> toggleEnglishType.check(
                R.id.btnBusiness
            )

            "children" -> toggleEnglishType.check(
                R.id.btnChildren
            )
        }
        when (filter.timing) {
            "morning" -> toggleSlot.check(
                R.id.btnMorning
            )

            "afternoon" -> toggleSlot.check(
                R.id.btnAfternoon
            )

            "evening" -> toggleSlot.check(
                R.id.btnEvening
            )
        }
        // days is stored as one comma-joined string, so splitting it gives one name per checked
        // chip. An empty string splits into a single empty entry that matches no day.
        val days = filter.days.split(",")
        if (days.contains("sunday")) {
            chipGroup.check(
                R.id.chipSunday
            )
        }
        if (days.contains("monday")) {
            chipGroup.check(
                R.id.chipMonday
            )
        }
        if (days.contains("tuesday")) {
            chipGroup.check(
                R.id.chipTuesday
            )
        }
        if (days.contains("wednesday")) {
            chipGroup.check(
                R.id.chipWednesday
            )
        }
        if (days.contains("thursday")) {
            chipGroup.check(
                R.id.chipThursday
            )
        }
        if (days.contains("friday")) {
            chipGroup.check(
                R.id.chipFriday
            )
        }
        if (days.contains("saturday")) {
            chipGroup.check(
                R.id.chipSaturday
            )
        }
        tvApply.setOnClickListener {
            // getCheckedButtonId returns View.NO_ID when no button is checked. That falls to else
            // and stores an empty string, and fetchTeachers skips parameters whose value is empty.
            filter.gender = when (toggleGender.getCheckedButtonId()) {
                R.id.btnMale -> "male"
                R.id.btnFemale -> "female"
                R.id.btnOther -> "other"
                else -> ""
            }
            filter.englishType = when (toggleEnglishType.getCheckedButtonId()) {
                R.id.btnBusiness -> "business"
                R.id.btnChildren -> "children"
                R.id.btnBeginner -> "beginner"
                else -> ""
            }
            filter.timing = when (toggleSlot.getCheckedButtonId()) {
                R.id.btnMorning -> "morning"
                R.id.btnAfternoon -> "afternoon"
                R.id.btnEvening -> "evening"
                else -> ""
            }
            // With Monday and Friday checked, this builds "monday,friday,". The day order follows
            // getCheckedChipIds, not the week.
            var days = ""
            for (id in chipGroup.getCheckedChipIds()) {
                if (id == R.id.chipSunday) {
                    days += "sunday,"
                }
                if (id == R.id.chipMonday) {
                    days += "monday,"
                }
                if (id == R.id.chipTuesday) {
                    days += "tuesday,"
                }
                if (id == R.id.chipWednesday) {
                    days += "wednesday,"
                }
                if (id == R.id.chipThursday) {
                    days += "thursday,"
                }
                if (id == R.id.chipFriday) {
                    days += "friday,"
                }
                if (id == R.id.chipSaturday) {
                    days += "saturday,"
                }
            }
            // Removes the trailing comma. Without this, splitting in fetchTeachers would yield an
            // empty last entry and send an empty day_availability[] value. With no chip checked,
            // days is "" and stays "".
            filter.days = days.dropLast(1)
            dialog.dismiss()
            // resetPagination clears the items and endReached before the refresh.
            // fetchTeachers(true) resets page on its own but keeps the items, so without this,
            // page one would be appended after the old grid.
            resetPagination()
            fetchTeachers(true)
        }
        tvClearAll.setOnClickListener {
            filter = FilterRes()
            dialog.dismiss()
            resetPagination()
            fetchTeachers(true)
        }

        dialog.setContentView(view)
        // Runs once the dialog is shown, when the sheet's height is known. design_bottom_sheet is
        // the Material library's id for the sheet container inside BottomSheetDialog.
        dialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface: DialogInterface? ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            val parent = bottomSheet!!.parent as CoordinatorLayout
            val behavior =
                BottomSheetBehavior.from(bottomSheet)
            // A peek height equal to the sheet's own height shows the whole sheet at once rather
            // than a partly collapsed one. The requestLayout call then applies the new height.
            behavior.setPeekHeight(bottomSheet.height)
            parent.parent.requestLayout()
        })
        dialog.show()
    }

    /**
     * UserDataHandler passes the saved score as level1 and the new totalScore as level2, and the
     * counter animates between them. If the level of level2 is above the saved "level" preference,
     * it counts as a new level: the level is saved at once, the button switches to the report, and
     * tapping it calls submitLevel. Otherwise the button opens the score info dialog. isNewLevel
     * decides only whether CelebrationActivity starts when the dialog closes.
     */
    fun showLevelProgressDialog(
        level1: Int,
        level2: Int,
        appointmentId: Int,
        isNewLevel: Boolean
    ) {
        var newLevel = false
        AppLogger.log("previous level", "" + AppUtils.getIntPreference(this, "level", 0))
        AppLogger.log("new level", "" + AppUtils.getLevel(level2))

        // Because the level is saved here, a second call with the same score finds no new level.
        if (AppUtils.getLevel(level2) > AppUtils.getIntPreference(this, "level", 0)) {
            newLevel = true
            AppUtils.savePreference(this, "level", AppUtils.getLevel(level2))
        }

        val view = LayoutInflater.from(currentActivity())
            .inflate(R.layout.dialog_level_progress, null, false)
        val iv = view.findViewById<ImageView>(R.id.ivClose)
        val progress = view.findViewById<CountAnimationTextView>(R.id.tvScoreProgress)
        val btnLevel = view.findViewById<MaterialButton>(R.id.btnLevel)
        val tvLevel = view.findViewById<TextView>(R.id.tvNewLevel)
        if (newLevel) {
            tvLevel.visibility = View.VISIBLE
            btnLevel.text = getString(R.string.view_report)
            tvLevel.text = String.format(getString(R.string.new_level_reached), AppUtils.getLevel(level2))
        }
        // The listener reads the dialog field, which is assigned further down in this method. It
        // works because clicks only arrive after show().
        btnLevel.setOnClickListener {
            dialog.dismiss()
            if (newLevel) {
                submitLevel(appointmentId)
            } else showErrorDialog()
        }
        progress.setAnimationDuration(1000).countAnimation(level1, level2)
        iv.setOnClickListener { v: View? -> dialog.dismiss() }
        // Stored in the field so the listeners above dismiss this dialog. The dismiss listener
        // runs on every close, whether by button, close icon or cancel.
        dialog = MaterialAlertDialogBuilder(currentActivity())
            .setOnDismissListener { dialogInterface: DialogInterface? ->
                if (isNewLevel) AppUtils.launchActivity(
                    this,
                    Intent(currentActivity(), CelebrationActivity::class.java)
                )
            }
            .setView(view)
            .create()
        dialog.show()
    }

    /**
     * Shows the progress view and requests the session report for appointmentId.
     * SessionReportHandler opens the report and hides the progress view in onComplete.
     */
    private fun submitLevel(appointmentId: Int) {
        try {
            showProgress()

            val apiRequest =
                (ApiClient.get(currentActivity(), ApiEndpoints.submitLevel(appointmentId)))

            apiRequest.enqueue(SessionReportHandler(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * A tap saves need_to_show_info as false, which onResume reads to hide the info line, and then
     * opens ReminderActivity.
     */
    class ReminderLinkSpan(activity: Activity) : ClickableSpan() {
        private val activity: Activity

        init {
            this.activity = activity
        }

        override fun onClick(textView: View) {
            AppUtils.savePreference(activity, "need_to_show_info", false)
            AppUtils.launchActivity(
                activity, Intent(
                    activity,
                    ReminderActivity::class.java
                )
            )
        }

        /**
         * Not calling super keeps the surrounding text color instead of the link color, so only
         * the underline marks the link.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
        }
    }

    /**
     * Colors part of the renewal date with the accent color. onClick is empty, so the span only
     * styles the text. Because super is not called, it also skips ClickableSpan's default
     * underline.
     */
    class AccentLinkSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(textView: View) {
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.setColor(
                ContextCompat.getColor(context, R.color.accent)
            )
        }
    }

    /**
     * An inner class so it can reach binding and the activity's fetch methods. Exceptions from
     * either branch are printed and not rethrown.
     */
    inner class CommonReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // A profile change rebuilds the navigation. The complete-profile banner hides only
                // when the broadcast says an email was added; without that extra, the banner keeps
                // its current state.
                if (intent.action.equals("update_profile", ignoreCase = true)) {
                    setupNavigation()
                    if (intent.getBooleanExtra(
                            "isEmailAdded",
                            false
                        )
                    ) binding.llCompleteProfile.visibility =
                        View.GONE
                }
                // Sessions granted elsewhere trigger a fresh user fetch. That repaints the counts
                // and, through onComplete, loads teachers if the grid is empty. Once the first
                // fetch has cleared showProgress, this refresh shows no spinner.
                if (intent.action.equals(
                        "SESSIONS_ADDED_FROM_ADMIN_PANEL",
                        ignoreCase = true
                    )
                ) {
                    fetchUserData()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * The last requested page number. fetchTeachers increments it before sending, so the first
     * request goes out as page 1.
     */
    private var page = 0
    /**
     * Clears the grid and the paging state ahead of a fresh filtered request. It leaves loading as
     * it is.
     */
    fun resetPagination() {
        page = 0
        endReached = false
        coachGridVerticalAdapter.clearItems()
    }

    /**
     * Sends one page request built from filter. With refresh set to true, it restarts at page 1
     * and shows the full progress view. With false, it asks the adapter to show its loading row
     * for the next page.
     */
    private fun fetchTeachers(refresh: Boolean) {
        try {
            loading = true
            if (refresh) {
                page = 0
                binding.llMain.visibility = View.VISIBLE
                binding.progressView.visibility = View.VISIBLE
            } else {
                // Posting moves this adapter change out of the scroll callback that triggered the
                // fetch and onto the view's message queue.
                binding.listContainer.post { coachGridVerticalAdapter.setLoading(true) }
            }
            // After a refresh, page is set to 0 and sent as 1. The next two scroll fetches send 2
            // and then 3.
            page++
            val urlBuilder = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.teachers())
            if (filter.timing.length > 0) {
                urlBuilder.addQueryParameter("time_availability", filter.timing)
            }
            if (filter.days.length > 0) {
                // One day_availability[] parameter is added per day. For example, "monday,friday"
                // adds it twice, once with monday and once with friday.
                for (day in filter.days.split(",")) {
                    urlBuilder.addQueryParameter("day_availability[]", day)
                }
            }
            if (filter.gender.length > 0) {
                urlBuilder.addQueryParameter("gender", filter.gender)
            }
            if (filter.englishType.length > 0) {
                urlBuilder.addQueryParameter("english_type", filter.englishType)
            }
            // Sent on every request, the first one included.
            urlBuilder.addQueryParameter("paginate", "true")
            urlBuilder.addQueryParameter("page", "" + page)
            ApiClient.get(currentActivity(), urlBuilder.toString())
                .enqueue(TeacherListHandler(currentActivity(), refresh))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Kept as a field so onPause can dismiss it. Each showAiPracticeDialog call replaces it.
     */
    lateinit var aiDialog: AlertDialog

    /**
     * The positive button saves need_to_show_audio_playback_speed_intro as false and opens
     * AIPracticeActivity. UserDataHandler checks that flag before it chooses this dialog again.
     * "Not now" leaves the flag set, so the dialog can return after the one-day gap.
     */
    fun showAiPracticeDialog() {
        aiDialog = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.ai_practice_title))
            .setMessage(getString(R.string.ai_practice_message))
            .setPositiveButton(
                getString(R.string.ai_practice_try)
            ) { dialogInterface: DialogInterface?, which: Int ->
                AppUtils.savePreference(this@MainUserActivity, "need_to_show_audio_playback_speed_intro", false)
                AppUtils.launchActivity(
                    this@MainUserActivity, Intent(
                        currentActivity(),
                        AIPracticeActivity::class.java
                    )
                )
            }
            .setNegativeButton(getString(R.string.not_now)) { dialog: DialogInterface?, which: Int -> }
            .create()
        aiDialog.show()
    }

    /**
     * True until the first successful user response. It controls the spinner in fetchUserData, the
     * full score animations, and the one-time block at the end of UserDataHandler.onSuccess.
     */
    var showProgress = true

    /**
     * These hold the appointment last drawn in the upcoming card. The starting values of -1 and
     * empty strings make the first response render it.
     */
    var upcomingAppointmentId = -1
    var upcomingAppointmentDate = ""
    var upcomingAppointmentTime = ""

    /**
     * Reused for the renewal date instead of creating a new calendar for each response.
     */
    val calendar: Calendar = Calendar.getInstance()
    /**
     * Filled by UserDataHandler and read by the tab listener whenever the user switches tabs.
     */
    var totalFreeSessions = 0
    var remainingFreeSessions = 0

    var totalPaidSessions = 0
    var remainingPaidSessions = 0
    /**
     * The response goes to UserDataHandler, whose onComplete also starts the teacher list while
     * the grid is empty.
     */
    private fun fetchUserData() {
        try {
            if (showProgress) showProgress()
            val apiRequest =
                ApiClient.get(currentActivity(), ApiEndpoints.userInfo())
            apiRequest.enqueue(UserDataHandler(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Sends completedTrialSessionEvent as "0" with a PUT to the user options endpoint.
     * UserDataHandler calls this right after logging tutorial_complete, and TrialCompletedHandler
     * ignores the reply.
     */
    fun sendTutorialCompleteEvent() {
        try {
            val json = JSONObject()
            json.put("completedTrialSessionEvent", "0")
            val requestBody: RequestBody = RequestBuilder.build(currentActivity(), json)
            val apiRequest =
                (ApiClient.put(currentActivity(), requestBody, ApiEndpoints.userOptions()))
            apiRequest.enqueue(TrialCompletedHandler(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Every handler is empty: the response body is not used and errors are dropped.
     */
    inner class TrialCompletedHandler(context: Activity) :
        ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                response.length
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(message: String, code: Int) {}
        override fun onComplete() {}
    }

    /**
     * Paints the whole dashboard from one user-info response and decides which one-off dialogs and
     * screens follow. onComplete then hides any leftover progress and starts the teacher list if
     * the grid is empty.
     */
    inner class UserDataHandler(context: Activity) : ApiCallback(context) {
        /**
         * An empty body is skipped, which leaves the dashboard untouched. Parse errors and other
         * exceptions are printed.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.length > 0) {
                    binding.llMain.visibility =
                        View.VISIBLE
                    val userRes =
                        Gson().fromJson(response, UserRes::class.java)
                    // When there is no referral link, requestInviteLink generates one and posts
                    // it. This repeats on each fetch until the response carries a link.
                    if (userRes.user.userDetails.referralLink.isNullOrEmpty()) {
                        requestInviteLink()
                    }

                    // A missing email shows the complete-profile banner, which links to
                    // ProfileActivity. A later update_profile broadcast with isEmailAdded hides it
                    // without a new fetch.
                    if (userRes.user.email.isNullOrEmpty()) {
                        binding.llCompleteProfile.visibility =
                            View.VISIBLE
                        binding.llCompleteProfile.setOnClickListener(
                            View.OnClickListener { v: View? ->
                                AppUtils.launchActivity(this@MainUserActivity, Intent(currentActivity(), ProfileActivity::class.java))
                            })
                    } else {
                        binding.llCompleteProfile.visibility =
                            View.GONE
                    }

                    // Save data
                    AppUtils.savePreference(
                        this@MainUserActivity,
                        "user_response",
                        Gson().toJson(userRes)
                    )

                    binding.llFullScreen.visibility =
                        View.VISIBLE
                    // The sessions block hides only when there is no active subscription and both
                    // the trial and gift counts are zero.
                    binding.llSessions.visibility =
                        if (!userRes.isActiveSubscription && userRes.user.studentOptions.countTrialSessions == 0 && userRes.user.studentOptions.countGiftSessions == 0) View.GONE else View.VISIBLE

                    // Subscribers see the tab bar, preset to tab 0 with the current month's
                    // numbers. The second tab and the renewal date hide for paused or canceled
                    // subscriptions.
                    if (userRes.isActiveSubscription) {
                        binding.tabLayout.visibility =
                            View.VISIBLE
                        binding.llPaid.visibility =
                            View.VISIBLE
                        // Any listener call that select() makes runs before the counters below are
                        // updated, so the next two lines write the texts directly.
                        val tab = binding.tabLayout.getTabAt(0)
                        tab?.select()

                        binding.tvRemaining.text = "" + userRes.currentMonthRemainSessions
                        binding.tvTotal.text = "" + userRes.totalSessions
                        remainingFreeSessions = userRes.currentMonthRemainSessions
                        totalFreeSessions = userRes.totalSessions
                        totalPaidSessions = userRes.totalSessions
                        remainingPaidSessions = userRes.nextMonthRemainSessions
                        val isPausedOrCanceled =
                            userRes.isPausedSubscription || userRes.isCanceledSubscription
                        if (binding.tabLayout.getTabAt(1) != null) {
                            binding.tabLayout.getTabAt(1)!!.view.visibility =
                                if (isPausedOrCanceled) View.GONE else View.VISIBLE
                        }
                        // The auto-schedule prompt also hides when the user already has an auto
                        // schedule.
                        binding.llAutoSchedule.visibility =
                            (if (isPausedOrCanceled || userRes.hasAutoSchedule) View.GONE else View.VISIBLE)
                        binding.tvRenewDate.visibility =
                            if (isPausedOrCanceled) View.GONE else View.VISIBLE

                        // The date is parsed as yyyy-MM-dd and shown as dd MMM, yyyy. Each listed
                        // language colors the tail of the string from a fixed offset to its end;
                        // other languages show it unstyled. As with the reminder link, setSpan
                        // throws if an offset lies past the string's length.
                        if (!isPausedOrCanceled && !userRes.renewalDate.isNullOrEmpty()) {
                            val date = AppUtils.parseDate(userRes.renewalDate!!, "yyyy-MM-dd")
                            calendar.timeInMillis = date.time
                            val renewalDate = String.format(
                                getString(
                                    R.string.renewal_date_format
                                ), AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")
                            )
                            val builder = SpannableString(
                                renewalDate
                            )
                            when (AppUtils.getLanguage(currentActivity())) {
                                "iw" -> {
                                    builder.setSpan(
                                        AccentLinkSpan(currentActivity()),
                                        17,
                                        builder.length,
                                        0
                                    )
                                }

                                "pl" -> {
                                    builder.setSpan(
                                        AccentLinkSpan(currentActivity()),
                                        36,
                                        builder.length,
                                        0
                                    )
                                }

                                "es" -> {
                                    builder.setSpan(
                                        AccentLinkSpan(currentActivity()),
                                        28,
                                        builder.length,
                                        0
                                    )
                                }

                                "en" -> {
                                    builder.setSpan(
                                        AccentLinkSpan(currentActivity()),
                                        30,
                                        builder.length,
                                        0
                                    )
                                }
                            }

                            binding.tvRenewDate.text = builder
                        }
                    } else {
                        // Without a subscription, every paid-only part hides, the tab bar
                        // included.
                        binding.llAutoSchedule.visibility = View.GONE
                        binding.tabLayout.visibility = View.GONE
                        binding.llPaid.visibility = View.GONE
                    }

                    // The free counter shows trial plus gift sessions, so 1 trial and 2 gifts show
                    // 3. The divider appears only when the paid block is also visible, which the
                    // subscription branch above has already decided.
                    if (userRes.user.studentOptions.countTrialSessions == 0 && userRes.user.studentOptions.countGiftSessions == 0) {
                        binding.llFree.visibility = View.GONE
                    } else {
                        binding.llFree.visibility = View.VISIBLE
                        val remaining =
                            userRes.user.studentOptions.countTrialSessions + userRes.user.studentOptions.countGiftSessions
                        binding.tvRemainingFree.text = "" + (remaining)
                        binding.llDivider.visibility =
                            if (binding.llPaid.visibility == View.VISIBLE) View.VISIBLE else View.GONE
                    }

                    var newUser = userRes.user.studentOptions.invitedGiftSessionEvent != 0
                    // Despite its name, this is true when more than 86400000 ms (24 hours) have
                    // passed since the AI dialog was last chosen. With no saved time, the default
                    // of 0 makes it true.
                    val isAlreadyShown =
                        System.currentTimeMillis() - AppUtils.getLongPreference(
                            this@MainUserActivity,
                            "last_shown_time_ai_dialog",
                            0L
                        ) > 86400000L
                    // The timestamp is saved as soon as the dialog is chosen, and each score
                    // branch below then decides whether to show it. Where the level dialog wins
                    // instead, the day's turn is used up without the AI dialog appearing.
                    var showAiDialog = false
                    if (isAlreadyShown) {
                        if (AppUtils.getBooleanPreference(
                                this@MainUserActivity,
                                "need_to_show_audio_playback_speed_intro",
                                true
                            )
                        ) {
                            showAiDialog = true
                            AppUtils.savePreference(
                                this@MainUserActivity,
                                "last_shown_time_ai_dialog",
                                System.currentTimeMillis()
                            )
                        }
                    }

                    // A null or zero score hides the score card, and the AI dialog is the only
                    // prompt left.
                    if (userRes.totalScore == null || userRes.totalScore == 0) {
                        binding.llScore.visibility = View.GONE

                        if (showAiDialog) {
                            showAiPracticeDialog()
                        }
                    } else {
                        binding.llScore.visibility = View.VISIBLE

                        binding.tvLevelDes.text =
                            AppUtils.getLevelDescription(
                                currentActivity(),
                                userRes.totalScore!!
                            ) ?: ""
                        binding.tvLevel.text = String.format(
                            getString(
                                R.string.level_format
                            ), AppUtils.getLevel(userRes.totalScore!!).toString()
                        )

                        binding.tvCurrentLevel.text =
                            AppUtils.getLevelDescription(
                                currentActivity(),
                                userRes.totalScore!!
                            )
                        binding.tvNextLevel.text = AppUtils.getNextLevelDescription(
                            currentActivity(),
                            userRes.totalScore!!
                        )
                        binding.tvPreviousScore.text =
                            getString(R.string.previous_score) + ": " + userRes.previousTotalScore

                        AppLogger.log("min", "" + AppUtils.getLevelMinScore(userRes.totalScore!!))
                        AppLogger.log("max", "" + AppUtils.getLevelMaxScore(userRes.totalScore!!))
                        AppLogger.log(
                            "progress",
                            "" + if (AppUtils.getLevel(userRes.totalScore!!) == 1) (userRes.totalScore!! - AppUtils.getLevelMinScore(
                                userRes.totalScore!!
                            )) / 2
                            else (userRes.totalScore!! - AppUtils.getLevelMinScore(userRes.totalScore!!)) + 1
                        )
                        AppLogger.log("linear progress", "" + binding.levelProgress.getProgress())

                        // On the first fetch, the bars and counter animate from scratch. Level
                        // progress, with integer division, is (score - min) / 2 at level 1 and
                        // score - min + 1 at other levels. If getLevelMinScore gave 0 for a score
                        // of 9 at level 1, progress would be 4; if it gave 40 for a score of 45 at
                        // a higher level, progress would be 6.
                        if (showProgress) {
                            binding.levelProgress.setProgressCompat(
                                if (AppUtils.getLevel(userRes.totalScore!!) == 1) (userRes.totalScore!! - AppUtils.getLevelMinScore(
                                    userRes.totalScore!!
                                )) / 2
                                else (userRes.totalScore!!) - (AppUtils.getLevelMinScore(userRes.totalScore!!) - 1),
                                true
                            )
                            // The tens bar gets score / 10, so a score of 57 gives 5.
                            binding.progressTens.setProgressCompat(
                                (userRes.totalScore!! / 10),
                                true
                            )
                            binding.tvScoreCount.setAnimationDuration(1000)
                                .countAnimation(0, userRes.totalScore!!)
                        } else {
                            // Later fetches compare against the number currently shown on the
                            // counter and only move forward. An equal or lower score leaves the
                            // bars and the counter as they are.
                            val scoreDifference =
                                userRes.totalScore!! - binding.tvScoreCount.getText()
                                    .toString().toInt()
                            if (scoreDifference > 0) {
                                // incrementProgressBy takes a change, not a target, so the target
                                // is worked out with the same formula and the current progress is
                                // subtracted. A target of 6 with 4 shown adds 2.
                                binding.levelProgress.incrementProgressBy(
                                    (
                                            if (AppUtils.getLevel(userRes.totalScore!!) == 1) (userRes.totalScore!! - AppUtils.getLevelMinScore(
                                                userRes.totalScore!!
                                            )) / 2
                                            else (userRes.totalScore!! - AppUtils.getLevelMinScore(userRes.totalScore!!) + 1)) - binding.levelProgress.getProgress()
                                )
                                // The tens bar works the same way: a score of 57 with 4 shown adds
                                // 1.
                                binding.progressTens.incrementProgressBy((userRes.totalScore!! / 10) - binding.progressTens.getProgress())
                                binding.tvScoreCount.setAnimationDuration(500).countAnimation(
                                    binding.tvScoreCount.getText()
                                        .toString().toInt(),
                                    userRes.totalScore!!
                                )
                            }
                        }
                        // The "score" preference holds the score saved by the last level dialog or
                        // by the first run. Zero means nothing has been saved yet.
                        val lastShownLevel = AppUtils.getIntPreference(this@MainUserActivity, "score", 0)
                        if (lastShownLevel != 0) {
                            if (userRes.totalScore!! - lastShownLevel > 0) {
                                // The level dialog waits 1000 ms and is skipped if the activity is
                                // finishing by then. The new score is saved only when the dialog
                                // is shown, so a skipped dialog comes back on the next fetch.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (!this@MainUserActivity.isFinishing) {
                                        showLevelProgressDialog(
                                            AppUtils.getIntPreference(this@MainUserActivity, "score", 0),
                                            (userRes.totalScore)!!,
                                            userRes.lastSummaryAppointmentId,
                                            newUser
                                        )
                                        // This runs after the rest of onSuccess has finished, so
                                        // the newUser check at the end of the method has already
                                        // read the old value.
                                        newUser = false
                                        AppUtils.savePreference(
                                            this@MainUserActivity,
                                            "score",
                                            (userRes.totalScore)!!
                                        )
                                    }
                                }, 1000)
                            } else if (showAiDialog) {
                                showAiPracticeDialog()
                            }
                        } else {
                            // On the first run with a score, that score becomes the baseline: no
                            // level dialog appears, and the stored word list is cleared.
                            AppUtils.savePreference(
                                this@MainUserActivity,
                                "score",
                                (userRes.totalScore)!!
                            )
                            AppUtils.savePreference(
                                this@MainUserActivity,
                                "level",
                                AppUtils.getLevel(userRes.totalScore!!)
                            )
                            // delete words
                            AppUtils.removePreference(this@MainUserActivity, "words")

                            if (showAiDialog) {
                                showAiPracticeDialog()
                            }
                        }
                        // On the first-run path the level was just saved, so this check is false.
                        // After a rise, the delayed showLevelProgressDialog has not run yet, so
                        // the old level is still stored and the words are cleared here.
                        if (AppUtils.getLevel(userRes.totalScore!!) > AppUtils.getIntPreference(
                                this@MainUserActivity,
                                "level",
                                0
                            )
                        ) {
                            AppLogger.log("level upgradation", "found")
                            AppUtils.removePreference(this@MainUserActivity, "words")
                        }
                    }
                    if (userRes.nextAppointment != null) {
                        // && binds before ||, so this reads as: the id differs, or the date
                        // differs, or the start time differs. The outer null check covers the
                        // later !!. When nothing changed, the card keeps its last content and
                        // click target.
                        if (userRes.nextAppointment != null && upcomingAppointmentId != userRes.nextAppointment!!.id || upcomingAppointmentDate != userRes.nextAppointment!!.date || upcomingAppointmentTime != userRes.nextAppointment!!.from) {
                            upcomingAppointmentId = userRes.nextAppointment!!.id
                            upcomingAppointmentDate = userRes.nextAppointment!!.date
                            upcomingAppointmentTime = userRes.nextAppointment!!.from

                            binding.llUpcomingSession.visibility = View.VISIBLE

                            // Date
                            val from =
                                AppUtils.convertServerDate(
                                    userRes.nextAppointment!!.date + " " + userRes.nextAppointment!!.from,
                                    "yyyy-MM-dd HH:mm:ss",
                                    "yyyy-MM-dd HH:mm:ss"
                                )
                            val to =
                                AppUtils.convertServerDate(
                                    userRes.nextAppointment!!.date + " " + userRes.nextAppointment!!.to,
                                    "yyyy-MM-dd HH:mm:ss",
                                    "yyyy-MM-dd HH:mm:ss"
                                )

                            // Both timestamps go through convertServerDate with the same input and
                            // output pattern. The day and the HH:mm start and end times are then
                            // cut from the results, so the card shows the day on one line and
                            // "from - to" on the next.
                            val date = AppUtils.convertDateFormat(
                                from,
                                "yyyy-MM-dd HH:mm:ss",
                                "EEE, dd MMM yyyy"
                            )
                            val fromTime = AppUtils.convertDateFormat(
                                from,
                                "yyyy-MM-dd HH:mm:ss",
                                "HH:mm"
                            )
                            val toTime = AppUtils.convertDateFormat(
                                to,
                                "yyyy-MM-dd HH:mm:ss",
                                "HH:mm"
                            )

                            binding.tvAppointment.text =
                                "$date\n$fromTime - $toTime"

                            binding.tvUserName.text =
                                getString(
                                    R.string.session_with
                                ) + " " + userRes.nextAppointment!!.teacher.firstName
                            AppUtils.loadImage(
                                binding.imgAvatar,
                                userRes.nextAppointment!!.teacher.profileImage
                            )

                            // Badge
                            if (userRes.nextAppointment!!.appointmentDetails != null) {
                                // Badge type 0 is used for "iw" and type 1 for every other
                                // language.
                                binding.tvType.visibility = View.VISIBLE
                                when (AppUtils.getLanguage(currentActivity())) {
                                    "iw" -> {
                                        binding.tvType.setBadgeType(0)
                                    }

                                    else -> {
                                        binding.tvType.setBadgeType(1)
                                    }
                                }
                                // Badge color
                                if (userRes.nextAppointment!!.appointmentDetails!!.isTrialSession == 1) {
                                    // The order of checks is trial, then gift, then recurring
                                    // gift, then regular. The two gift kinds share a color and a
                                    // label.
                                    binding.tvType.setBadgeBackground(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.trial_badge
                                        )
                                    )
                                    binding.tvType.setBadgeTextColor(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.badge_text
                                        )
                                    )
                                    binding.tvType.setBadgeText(getString(R.string.trial_session))
                                } else if (userRes.nextAppointment!!.appointmentDetails!!.isGiftSession == 1) {
                                    binding.tvType.setBadgeBackground(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.gift_badge
                                        )
                                    )
                                    binding.tvType.setBadgeTextColor(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.badge_text
                                        )
                                    )
                                    binding.tvType.setBadgeText(getString(R.string.gift_session))
                                } else if (userRes.nextAppointment!!.appointmentDetails!!.isGiftRecurringSession == 1) {
                                    binding.tvType.setBadgeBackground(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.gift_badge
                                        )
                                    )
                                    binding.tvType.setBadgeTextColor(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.badge_text
                                        )
                                    )
                                    binding.tvType.setBadgeText(getString(R.string.gift_session))
                                } else {
                                    binding.tvType.setBadgeBackground(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.accent
                                        )
                                    )
                                    binding.tvType.setBadgeTextColor(
                                        ContextCompat.getColor(
                                            currentActivity(),
                                            R.color.badge_text
                                        )
                                    )
                                    binding.tvType.setBadgeText(getString(R.string.regular_session))
                                }

                                // Summary
                                binding.tvLevelTest.visibility =
                                    if (userRes.nextAppointment!!.appointmentDetails!!.isSummarySession == 1 && userRes.nextAppointment!!.appointmentDetails!!.isTrialSession == 0) View.VISIBLE else View.GONE
                            } else {
                                // Without appointment details, both the badge and the level-test
                                // label hide. With details, the label shows only for summary
                                // sessions that are not trials.
                                binding.tvType.visibility = View.GONE
                                binding.tvLevelTest.visibility = View.GONE
                            }

                            // The listener keeps this response's userRes, so it opens the
                            // appointment that was drawn.
                            binding.llUpcomingCard.setOnClickListener(
                                View.OnClickListener { v: View? ->
                                    val detailIntent = Intent(
                                        currentActivity(),
                                        AppointmentDetailActivity::class.java
                                    )
                                    detailIntent.putExtra(
                                        "appointmentId",
                                        userRes.nextAppointment!!.id
                                    )
                                    AppUtils.launchActivity(this@MainUserActivity, detailIntent)
                                })
                        }
                    } else {
                        binding.llUpcomingSession.visibility = View.GONE
                    }
                    // One-time work after the first successful fetch. Progress hides, showProgress
                    // turns false so later fetches skip this block, and the device's country and
                    // time zone are sent if they differ from the profile. The migrations then run.
                    if (showProgress) {
                        showProgress = false
                        hideProgress()

                        // updateProfileSettings(false) passes false as showError to its callback.
                        if (userRes.user.userDetails.countryCode != AppUtils.getCountryCode(currentActivity())
                            || userRes.user.userDetails.timeZone != AppUtils.getTimeZone()
                        ) updateProfileSettings(false)

                        runStartupMigrations()
                    }
                    // newUser comes from a non-zero studentOptions.invitedGiftSessionEvent, and the same
                    // value is passed as isNewLevel to the level dialog.
                    if (newUser) {
                        // This runs on each fetch that returns a non-zero invitedGiftSessionEvent.
                        AppUtils.launchActivity(
                            this@MainUserActivity, Intent(
                                currentActivity(),
                                CelebrationActivity::class.java
                            )
                        )
                    }

                    // Whenever studentOptions.completedTrialSessionEvent is non-zero, tutorial_complete goes to both
                    // analytics libraries and to the tracker, followed by the PUT in
                    // sendTutorialCompleteEvent.
                    if (userRes.user.studentOptions.completedTrialSessionEvent != 0) {
                        // The parameter map and the bundle are empty, so only the event names are
                        // sent. The Facebook logger records the event under "Schedule".
                        val params = HashMap<String, Any?>()
                        AppsFlyerLib.getInstance().logEvent(currentActivity(), "tutorial_complete", params)
                        val bundle = Bundle()
                        FirebaseAnalytics.getInstance(currentActivity()).logEvent("tutorial_complete", bundle)
                        AppEventsLogger.newLogger(currentActivity()).logEvent("Schedule")

                        sendTutorialCompleteEvent()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Errors leave the dashboard as it was.
         */
        override fun onError(message: String, code: Int) {
        }

        /**
         * Teachers are first requested here, after user data, together with the scroll listener.
         * The request is made again after any user fetch that finishes while the grid is still empty.
         */
        override fun onComplete() {
            // After a successful first response, showProgress is already false. This therefore
            // only hides progress when onSuccess did not reach its one-time block, and
            // showProgress stays true for the next attempt.
            if (showProgress) {
                hideProgress()
            }

            // observeScroll guards itself, so calling it on every pass adds no second listener.
            if (coachGridVerticalAdapter.itemCount == 0) {
                observeScroll()
                fetchTeachers(true)
            }
        }
    }

    /** The device's country and time zone, saved to the profile when they changed. */
    private fun updateProfileSettings(showError: Boolean) {
        val json = JSONObject()
        json.put("countryCode", AppUtils.getCountryCode(currentActivity()))
        json.put("timeZone", AppUtils.getTimeZone())
        // The anonymous callback overrides nothing, so the response is left to ApiCallback's own
        // handling; showError is passed through to its constructor.
        ApiClient.put(currentActivity(), RequestBuilder.build(currentActivity(), json), ApiEndpoints.profileSettings())
            .enqueue(object : ApiCallback(currentActivity(), showError) {})
    }

    // Invite Friend (Referral)
    fun sendReferralLink(link: String) {
        // POSTs the generated link to the user options endpoint. ReferralResponseHandler ignores
        // the reply. If the link does not reach the server, the next user fetch still sees no link
        // and generates one again.
        try {
            val json = JSONObject()
            json.put("referralLink", link)
            val requestBody: RequestBody = RequestBuilder.build(currentActivity(), json)
            val apiRequest =
                (ApiClient.post(currentActivity(), requestBody, ApiEndpoints.userOptions()))
            apiRequest.enqueue(ReferralResponseHandler(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Generates the invite link asynchronously through the AppsFlyer share helper. The listener
     * can fire after the user has left, so it returns when the activity is finishing. Errors are
     * dropped.
     */
    fun requestInviteLink() {
        val responseListener: LinkGenerator.ResponseListener =
            object : LinkGenerator.ResponseListener {
                override fun onResponse(referralLink: String) {
                    if (currentActivity().isFinishing) {
                        return
                    }
                    AppLogger.log("Invite Link", referralLink)
                    sendReferralLink(referralLink)
                }

                override fun onResponseError(s: String) {}
            }
        ShareInviteHelper.generateInviteUrl(currentActivity()).generateLink(
            currentActivity(),
            responseListener
        )
    }

    /**
     * Like TrialCompletedHandler, it discards both replies and errors.
     */
    inner class ReferralResponseHandler(context: Activity) :
        ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                response.length
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(message: String, code: Int) {}
        override fun onComplete() {}
    }

    /**
     * The search item opens SearchActivity. The item is still passed to super, and super's return
     * value is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.actionSearch) {
            AppUtils.launchActivity(
                this,
                Intent(
                    currentActivity(), SearchActivity::class.java
                )
            )
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Unregisters the receiver before super.onDestroy. Failures, such as the receiver never having
     * been set, are printed.
     */
    override fun onDestroy() {
        try {
            val broadcastManager = LocalBroadcastManager.getInstance(currentActivity())
            broadcastManager.unregisterReceiver(commonReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }


    /**
     * Turns the session report response into the "data" extra of SessionReportActivity.
     */
    inner class SessionReportHandler(
        context: Activity
    ) : ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                if (response.length > 0) {
                    val appointmentDetailRes =
                        Gson().fromJson(
                            response,
                            AppointmentDetailRes::class.java
                        )

                    val intent = Intent(currentActivity(), SessionReportActivity::class.java)
                    // The response is parsed into AppointmentDetailRes and serialized again, so
                    // only the fields that class declares are passed on.
                    intent.putExtra("data", Gson().toJson(appointmentDetailRes))
                    AppUtils.launchActivity(this@MainUserActivity, intent)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(message: String, code: Int) {}
        /**
         * Hides the progress view that submitLevel showed.
         */
        override fun onComplete() {
            hideProgress()
        }
    }

    /**
     * Handles one page of teachers. Its showProgress is the refresh flag from fetchTeachers and
     * hides the activity's field of the same name.
     */
    inner class TeacherListHandler(
        context: Activity,
        private var showProgress: Boolean
    ) : ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                if (response.length > 0) {
                    val teacherNewRes =
                        Gson().fromJson(
                            response,
                            TeacherNewRes::class.java
                        )
                    // An empty page stops scroll paging until resetPagination runs.
                    if (teacherNewRes.data.isEmpty()) endReached = true
                    else {
                        // Users with an active package see every teacher; others see only those
                        // with allowsTrial. A page whose teachers all lack trials adds nothing but
                        // leaves endReached false, so scrolling keeps requesting pages.
                        if (AppUtils.hasActivePackage(currentActivity())) coachGridVerticalAdapter.addItems(
                            teacherNewRes.data
                        )
                        else {
                            // Selected teachers which allowed trials
                            val trialTeacherResList = ArrayList<TeacherNewRes.Data>()
                            for (teacher in teacherNewRes.data) {
                                if (teacher.allowsTrial) {
                                    trialTeacherResList.add(teacher)
                                }
                            }
                            coachGridVerticalAdapter.addItems(trialTeacherResList)
                        }
                    }

                    // The placeholder and the footer's invite row swap depending on whether the
                    // grid holds any item after this page.
                    binding.tvPlaceholderText.visibility =
                        if (coachGridVerticalAdapter.itemCount == 0) View.VISIBLE else View.GONE
                    footerBinding().llInvite.visibility =
                        if (coachGridVerticalAdapter.itemCount == 0) View.GONE else View.VISIBLE
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(message: String, code: Int) {}
        /**
         * Clears loading so the scroll listener can request again. It also removes whichever
         * progress indicator fetchTeachers turned on for this request.
         */
        override fun onComplete() {
            loading = false
            try {
                if (showProgress) {
                    binding.progressView.visibility = View.GONE
                } else {
                    // Posted for the same reason as setLoading(true) in fetchTeachers.
                    binding.listContainer.post(Runnable { coachGridVerticalAdapter.setLoading(false) })
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
