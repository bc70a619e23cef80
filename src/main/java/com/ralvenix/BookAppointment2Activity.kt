/*
 * Runs a booking screen made of a calendar strip, a morning/afternoon/evening toggle group, a slot
 * list and a horizontal coach list, all fed by network calls. onResume picks the route: a
 * logged-in free-trial user loads the profile first, any other logged-in user loads upcoming
 * appointments, and a logged-out user gets calendar days plus a time-of-day dialog. Upcoming
 * appointments fill availableDates, which is used to mark calendar days and to flag slots the user
 * already holds. Choosing a day fetches teacher slots into teacherSlots and allSlots.
 * computeSlotsForDate narrows those to the day in filteredSlots, and filterSlotsByTimeOfDay pushes
 * one bucket into the slot adapter. Choosing a slot builds the coach list for paid users, and the
 * proceed button posts a booking whose success logs analytics and opens a preferences or detail
 * screen.
 */
package com.ralvenix

import adapters.CalendarAdapter
import adapters.CoachHorizontalAdapter
import adapters.ReviewAdapter
import adapters.SlotsAdapter
import com.facebook.appevents.AppEventsLogger
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ralvenix.objects.AppointmentDetailTempRes
import com.ralvenix.objects.BookAppointmentRes
import com.ralvenix.objects.CalendarRes
import com.ralvenix.objects.CoachRes
import com.ralvenix.objects.CustomSlotsRes
import com.ralvenix.objects.NewSlotRes
import com.ralvenix.objects.ReviewRes
import com.ralvenix.objects.TeacherDetailRes
import com.ralvenix.objects.UpcomingAppointmentRes
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.BookAppointment2Binding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class BookAppointment2Activity : BaseActivity<BookAppointment2Binding>(), BaseActivity.RefreshListener {

    override val bindingInflater: (LayoutInflater) -> BookAppointment2Binding = BookAppointment2Binding::inflate
    /**
     * Holds "yyyy-MM-dd HH:mm:ss" strings from UpcomingCallback. They are replaced only when the
     * response has at least one appointment, so an empty response keeps the previous values.
     * buildCalendarDays compares them by day and parseAvailableSlots compares them to the
     * millisecond.
     */
    var availableDates = ArrayList<String>()
    lateinit var calendarAdapter: CalendarAdapter
    private val coachList = ArrayList<CoachRes.Response>()
    lateinit var coachHorizontalAdapter: CoachHorizontalAdapter
    /**
     * Holds the slots of the selected calendar day that passed the booked and cutoff rules.
     * computeSlotsForDate rebuilds it and filterSlotsByTimeOfDay reads it for each time-of-day
     * switch.
     */
    private val filteredSlots = ArrayList<CustomSlotsRes>()
    /**
     * While true, an empty time-of-day bucket moves the selection on to the next part of the day
     * instead of showing an empty list. It is set to false once any bucket reaches the adapter or
     * the evening bucket is empty. Nothing in this class sets it back to true, so that fallthrough
     * happens only during the first filtering passes of an activity instance.
     */
    private var firstFilter = true
    /**
     * Derived from countTrialSessions > 0. It chooses the button text, whether a coach must be
     * picked, the same-day cutoff (60 or 6 minutes), whether back closes the screen, and whether
     * trial analytics are sent.
     */
    var freeTrial = true
    /**
     * Set by loadReviewPage and cleared in ReviewsCallback.onComplete, so the scroll listener
     * never starts a second page request while one is in flight.
     */
    var reviewLoading = false
    /**
     * Becomes true when a review page comes back empty and stops further paging. It is reset
     * whenever a reviews dialog is opened.
     */
    var reviewsEnded = false
    lateinit var slotsAdapter: SlotsAdapter
    /**
     * Holds the teachers kept by parseAvailableSlots after the package and age filters.
     * buildCoachList and findCoachForSlot look teachers up here by teacherId.
     */
    private val teacherSlots = ArrayList<NewSlotRes.TeachersData>()
    /**
     * Holds the saved ageGroup. The value "kid" limits teachers to those whose englishType
     * contains "children".
     */
    var userType = ""
    var teacherId = 0
    /**
     * loadReviewPage increments this before building the request, so after a reset to 0 the first
     * request asks for page 1.
     */
    var pageNumber = 0
    /**
     * Holds one entry per teacher slot, so two teachers free at the same time give two entries
     * with the same date. computeSlotsForDate merges these for display, and buildCoachList
     * separates them again by teacher.
     */
    private val allSlots = ArrayList<CustomSlotsRes>()

    override fun onInit() {
        setupToolbar()
        setupUi()
    }

    /**
     * Reads the saved user before anything depends on freeTrial. It then wires the coach list, the
     * time-of-day toggle, the slot list and back handling, and creates the calendar adapter last.
     */
    private fun setupUi() {
        setToolbarTitle(getString(R.string.book_appointment))
        baseListener = this@BookAppointment2Activity
        footerBinding().llInvite.visibility = View.GONE
        // With no saved user the let block is skipped, so freeTrial keeps its initial true and
        // userType stays an empty string.
        AppUtils.getSavedUser(currentActivity())?.let { response ->
            freeTrial = response.user.studentOptions.countTrialSessions > 0
            userType = response.user.userDetails.ageGroup
        }
        if (freeTrial) {
            binding.btnProceed.text = getString(R.string.book_free_trial)
        } else {
            setupToolbar()
            binding.btnProceed.text = getString(R.string.book_appointment)
        }
        binding.btnProceed.setOnClickListener { view ->
            onProceedClicked(view)
        }
        binding.tvHeader.text = getString(R.string.select_date_time)
        binding.rvCoaches.apply {
            coachHorizontalAdapter = CoachHorizontalAdapter(currentActivity())
            adapter = coachHorizontalAdapter
            coachHorizontalAdapter.setListener(object : CoachHorizontalAdapter.CoachClickListener {
                override fun onItemClick(position: Int) {
                    coachHorizontalAdapter.getItem(position)
                    // Selection lives in the adapter, and bookSelectedSlot and onBookingSuccess
                    // read it back through getSelected.
                    coachHorizontalAdapter.selectItem(position, false)
                }

                override fun onVideoClick(position: Int) {
                    val res = coachHorizontalAdapter.getItem(position)
                    openVideo(currentActivity(), res.youtubeLink!!)
                }

                override fun onProfileClick(position: Int) {
                    val res = coachHorizontalAdapter.getItem(position)
                    fetchTeacherDetail(res.id)
                }

                override fun onReviewsClick(position: Int) {
                    val res = coachHorizontalAdapter.getItem(position)
                    // Resetting the page and the end flag makes the new dialog start at page 1 for
                    // this teacher, even if another teacher's reviews were paged before.
                    teacherId = res.id
                    pageNumber = 0
                    reviewsEnded = false
                    showReviewsDialog()
                }
            })
        }
        // Uses the device's current hour to preselect a part of the day. For example, hour 10
        // checks morning, 14 checks afternoon, and 18 or later checks evening. These checks run
        // before the listener below is added, so they do not trigger filtering.
        val defTime = AppUtils.formatDate(
            Date().time,
            "HH"
        ).toInt()
        if (defTime < 11) {
            binding.grpTiming.check(R.id.btnMorning)
        } else if (defTime in 11..17) {
            binding.grpTiming.check(R.id.btnAfternoon)
        } else {
            binding.grpTiming.check(R.id.btnEvening)
        }
        binding.grpTiming.addOnButtonCheckedListener(
            object : MaterialButtonToggleGroup.OnButtonCheckedListener {
                override fun onButtonChecked(
                    group: MaterialButtonToggleGroup,
                    checkedId: Int,
                    isChecked: Boolean
                ) {
                    // While the time-of-day dialog is up, its item click checks a button. This
                    // guard stops that check from filtering slots that were never loaded for a
                    // logged-out user.
                    if (this@BookAppointment2Activity::dialog.isInitialized && dialog.isShowing) {
                        return
                    }
                    // The listener ignores isChecked and reacts to every change the group reports.
                    // The filter reads checkedButtonId itself, so it always works on whatever
                    // button is checked at that moment.
                    filterSlotsByTimeOfDay()
                }

            }
        )

        slotsAdapter = SlotsAdapter(currentActivity())
        binding.rvSlots.apply {
            adapter = slotsAdapter
            slotsAdapter.setOnItemClickListener(object : SlotsAdapter.SlotClickListener {
                override fun onItemClick(position: Int) {
                    // Tapping the slot that is already selected does nothing. A new selection
                    // empties the coach list. Only paid users rebuild it, because free-trial
                    // booking picks a teacher through findCoachForSlot.
                    if (!slotsAdapter.getItem(position).isSelected) {
                        coachHorizontalAdapter.clear()
                        binding.llPlaceHolder.visibility = View.GONE
                        slotsAdapter.select(position, false)
                        if (!freeTrial) {
                            refreshSlotList()
                        }
                    }

                }

            }
            )
        }

        // The callback is enabled for every user, so during a free trial back presses are consumed
        // and the screen stays open. Only paid users are closed through AppUtils.closeActivity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AppLogger.log("isFirstTime", "" + freeTrial)
                if (!freeTrial) {
                    AppUtils.closeActivity(this@BookAppointment2Activity)
                }
            }
        })
        // Creates calendarAdapter, which onResume reads without an isInitialized check.
        setupCalendarAdapter()
    }

    /**
     * With no slot selected, only a toast appears. A free-trial user who is not logged in gets no
     * response at all, because neither branch acts. Paid users must also have a coach selected.
     * Both booking paths then apply the same two-hour rule.
     */
    private fun onProceedClicked(view: View) {
        if (slotsAdapter.hasSelection()) {
            if (freeTrial) {
                if (AppUtils.isUserLoggedIn(currentActivity())) {
                    slotsAdapter.getSelectedItem()?.let { res ->
                        val diffMinutes = (res.date - Date().time) / (1000 * 60)
                        if (diffMinutes > 2 * 60) {
                            bookSelectedSlot()
                        } else {
                            showLateBookingWarning()
                        }
                    }
                    return
                }
            } else {
                if (!coachHorizontalAdapter.hasSelection()) {
                    AppUtils.showToast(
                        this@BookAppointment2Activity,
                        getString(R.string.select_coach)
                    )
                    return
                }
                slotsAdapter.getSelectedItem()?.let { res ->
                    val diffMinutes = (res.date - Date().time) / (1000 * 60)
                    if (diffMinutes > 2 * 60) {
                        bookSelectedSlot()
                    } else {
                        showLateBookingWarning()
                    }
                }
            }
        } else {
            AppUtils.showToast(
                this@BookAppointment2Activity,
                getString(R.string.select_slot)
            )
        }

    }

    /**
     * Shared by showSlotTimeDialog, the toggle listener, onResume and onDestroy. Because it is
     * lateinit, each reader checks isInitialized before touching it.
     */
    lateinit var dialog: AlertDialog
    /**
     * Shown to logged-out users. It cannot be cancelled, and picking a row does not dismiss it.
     * The row checks the matching toggle button (0 morning, 1 afternoon, anything else evening)
     * and then launches SignupActivity with isFromDateSelection set. onResume dismisses the dialog
     * once the user is logged in.
     */
    fun showSlotTimeDialog() {
        val items = ArrayList<CharSequence>()
        items.add(getString(R.string.morning))
        items.add(getString(R.string.afternoon))
        items.add(getString(R.string.evening))
        val builderSingle = MaterialAlertDialogBuilder(currentActivity())
        dialog =
            builderSingle.setTitle(getString(R.string.select_time_of_day))
                .setSingleChoiceItems(
                    items.toTypedArray(),
                    -1 // -1 means no selection initially
                ) { dialog, which ->
                    when (which) {
                        0 -> binding.grpTiming.check(R.id.btnMorning)
                        1 -> binding.grpTiming.check(R.id.btnAfternoon)
                        else -> binding.grpTiming.check(R.id.btnEvening)
                    }
                    val intent = Intent(currentActivity(), SignupActivity::class.java)
                    intent.putExtra("isFromDateSelection", true)
                    AppUtils.launchActivity(this@BookAppointment2Activity, intent)
                }.setCancelable(false).create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

    }

    /**
     * Loops over every child of the toggle group. With zero children the range 0..-1 is empty and
     * nothing changes.
     */
    fun setTimingTabsEnabled(enabled: Boolean) {
        binding.grpTiming.apply {
            for (i in 0..childCount - 1) {
                getChildAt(i).isEnabled = enabled
            }
        }
    }

    /**
     * The OK button has an empty handler, so it only closes the dialog.
     */
    fun showErrorDialog(error: String) {
        val builderSingle = MaterialAlertDialogBuilder(currentActivity())
        builderSingle.setMessage(error)
            .setPositiveButton(
                getString(R.string.ok),
            ) { dialog: DialogInterface?, which: Int ->
            }
        var dialog = builderSingle.create()
        dialog.show()

    }

    /**
     * The coach comes from the adapter selection, or else from the first teacher free at the slot
     * time. If neither gives a coach, the progress indicator is hidden and no request is sent. The
     * slot's millisecond time is sent as a date in "yyyy-MM-dd" form and a startTime in "HH:mm"
     * form, so a slot at 09:30 sends "09:30".
     */
    private fun bookSelectedSlot() {
        try {
            showProgress()
            val params = JSONObject()
            val selectedSlot = slotsAdapter.getSelectedItem()
            var coachRes = coachHorizontalAdapter.getSelected()
            if (coachRes == null) {
                // hideProgress returns Unit, so this return leaves the method and hides the
                // progress indicator in one expression.
                coachRes = findCoachForSlot(selectedSlot) ?: return hideProgress()
            }
            if (selectedSlot != null) {
                val fullDate = AppUtils.formatDate(
                    selectedSlot.date,
                    "yyyy-MM-dd HH:mm:ss"
                )
                params.put(
                    "date",
                    AppUtils.convertDateFormat(
                        fullDate,
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd"
                    )
                )
                params.put(
                    "startTime", AppUtils.convertDateFormat(
                        fullDate,
                        "yyyy-MM-dd HH:mm:ss",
                        "HH:mm"
                    )
                )
                params.put("teacherId", coachRes.id)
            }
            // Success and error handling, including hiding progress, happen in BookingCallback.
            ApiClient.post(
                currentActivity(),
                RequestBuilder.build(currentActivity(), params),
                ApiEndpoints.bookAppointment()
            ).enqueue(BookingCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun setupCalendarAdapter() {
        binding.rvCalendar.apply {
            calendarAdapter = CalendarAdapter(currentActivity())
            adapter = calendarAdapter

            // Tapping the date that is already selected is ignored, so the same day's slots are
            // not fetched again.
            calendarAdapter.setOnItemClickListener(object : CalendarAdapter.DateClickListener {
                override fun onItemClick(position: Int) {
                    if (!calendarAdapter.getItem(position).isSelected) {
                        selectCalendarDate(position)
                    }
                }
            })
        }
    }

    /**
     * Does nothing while the calendar is empty. After selecting a day it clears the coach list and
     * fetches slots, but only for logged-in users. buildCalendarDays calls it with 0, and the
     * empty-evening fallback calls it with 1 to move to the next day.
     */
    fun selectCalendarDate(position: Int) {
        if (calendarAdapter.itemCount != 0) {
            calendarAdapter.select(position, false)
            val selectedDay = calendarAdapter.getItem(position)
            binding.llPlaceHolder.visibility = View.GONE
            coachHorizontalAdapter.clear()
            AppLogger.log("whenSelectionChanged called ", selectedDay.date.toString())
            if (AppUtils.isUserLoggedIn(currentActivity())) {
                loadSlotsForSelectedDate()
            }
        }
    }

    /**
     * Proceed calls bookSelectedSlot directly, without checking the two-hour rule again. Cancel
     * only closes the dialog.
     */
    fun showLateBookingWarning() {
        val builderSingle = MaterialAlertDialogBuilder(currentActivity())
        builderSingle.setTitle(getString(R.string.late_booking_title))
            .setMessage(getString(R.string.late_booking_message))
            .setPositiveButton(
                getString(R.string.proceed),
            ) { dialog: DialogInterface?, which: Int ->
                bookSelectedSlot()
            }
            .setNegativeButton(
                getString(R.string.cancel), null
            )
        var dialog = builderSingle.create()
        dialog.show()
    }

    /**
     * Each opening gets a fresh ReviewAdapter and a local dialog. That dialog is separate from the
     * dialog field, so onResume and onDestroy never touch it. The first page loads silently,
     * without the adapter's loading row.
     */
    fun showReviewsDialog() {
        var dialog: AlertDialog
        val dialogView =
            LayoutInflater.from(currentActivity())
                .inflate(
                    R.layout.dialog_reviews,
                    null,
                    false
                )

        val btnClose: ImageView = dialogView.findViewById(
            R.id.ivClose
        )
        val tvTitle: TextView = dialogView.findViewById(
            R.id.tvTitle
        )
        val etTitle: EditText = dialogView.findViewById(
            R.id.etTitle
        )
        val rvReviews: RecyclerView = dialogView.findViewById(
            R.id.rvReviews
        )
        etTitle.visibility = View.GONE
        tvTitle.text = getString(R.string.reviews)
        val adapter: ReviewAdapter = ReviewAdapter(currentActivity())
        rvReviews.adapter = adapter
        // One listener instance serves every reviews dialog. It reaches the current adapter
        // through the RecyclerView passed to each scroll event.
        rvReviews.addOnScrollListener(scrollListener)
        loadReviewPage(true, adapter)
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(currentActivity())
        builder.setCancelable(true)
        dialog = builder.create()
        btnClose.setOnClickListener(
            { view: View? ->
                dialog.dismiss()
            }
        )
        dialog.setView(dialogView)
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Requests the next page when the last loaded review is in view. For example, 5 visible items
     * starting at position 6 with 11 loaded gives 5 + 6 >= 11. No request is made while fewer than
     * 4 items are loaded, while a page is loading, or after an empty page. The cast assumes the
     * layout's RecyclerView uses a LinearLayoutManager.
     */
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = recyclerView.layoutManager!!.childCount
                val totalItemCount = recyclerView.layoutManager!!.itemCount
                val pastVisibleItems =
                    (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                if (!reviewLoading && !reviewsEnded) {
                    if (visibleItemCount + pastVisibleItems >= totalItemCount && pastVisibleItems >= 0 && totalItemCount >= 4) {
                        loadReviewPage(false, recyclerView.adapter as ReviewAdapter)
                    }
                }
            }
        }

    /**
     * Fills the teacher detail dialog from one TeacherDetailRes. Like the reviews dialog, it uses
     * its own local AlertDialog.
     */
    fun showTeacherDetailDialog(data: TeacherDetailRes) {
        val dialog: AlertDialog
        val dialogView =
            LayoutInflater.from(currentActivity())
                .inflate(R.layout.dialog_teacher_detail, null, false)
        val btnClose: ImageView = dialogView.findViewById(
            R.id.ivClose
        )
        val imgTeacherProfile: ImageView = dialogView.findViewById(
            R.id.ivTeacherProfile
        )
        val tvTeacherName: TextView = dialogView.findViewById(
            R.id.tvTeacherName
        )
        val tvTeacherAge: TextView = dialogView.findViewById(
            R.id.tvTeacherAge
        )
        val tvRating: TextView = dialogView.findViewById(
            R.id.tvRating
        )
        val tvWeeklyRatings: TextView = dialogView.findViewById(
            R.id.tvWeeklyRatings
        )
        val tvBio: TextView = dialogView.findViewById(
            R.id.tvBio
        )
        val llRating: LinearLayout = dialogView.findViewById(
            R.id.llRating
        )
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(currentActivity())
        builder.setCancelable(true)
        dialog = builder.create()
        AppUtils.loadImage(
            imgTeacherProfile,
            data.profileImage
        )
        tvTeacherName.text = getString(R.string.teacher_name_prefix) + " " + data.firstname
        tvTeacherAge.text =
            String.format(
                getString(
                    R.string.age_format
                ),
                data.age
            )
        // A null formatted rating shows as an empty string.
        tvRating.text = AppUtils.formatRating(data.avgRating) ?: ""
        tvWeeklyRatings.text =
            String.format(
                getString(
                    R.string.weekly_ratings_format
                ),
                data.countOfLastWeekRatings
            )
        tvBio.text = data.bio ?: ""
        // Only the exact string "0.0" hides the rating row. INVISIBLE keeps the row's space in the
        // layout, and other zero spellings leave the row visible.
        llRating.visibility = if (data.avgRating == "0.0") View.INVISIBLE else View.VISIBLE
        btnClose.setOnClickListener(
            { view: View? ->
                dialog.dismiss()
            }
        )
        dialog.setView(dialogView)
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onDestroy() {
        // Only the time-of-day dialog is held in a field, so it is the only one dismissed here.
        if (::dialog.isInitialized) {
            dialog.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Runs on every return to the screen, including after SignupActivity. A logged-in user loses
     * the time-of-day dialog, and then either the profile (free trial) or the upcoming
     * appointments (paid) are loaded. A logged-out user gets calendar days once, while the adapter
     * is empty, and the dialog unless it is already showing.
     */
    override fun onResume() {
        super.onResume()
        AppLogger.log("onResume", "called")
        if (AppUtils.isUserLoggedIn(currentActivity())) {
            if (::dialog.isInitialized && dialog.isShowing) {
                dialog.dismiss()
            }
            if (freeTrial) {
                loadUserProfile()
            } else {
                loadUpcomingAppointments(false)
            }
        } else {
            if (calendarAdapter.itemCount == 0) buildCalendarDays()
            if (::dialog.isInitialized && dialog.isShowing) {
                return
            }
            showSlotTimeDialog()
        }
    }

    /**
     * Builds days from today's midnight to the same day next month at midnight, using
     * AppUtils.getDatesBetween. A day is marked available when any availableDates entry has the
     * same "yyyy-MM-dd" form. The method then shows the toggle group and selects the first day,
     * which fetches slots for a logged-in user.
     */
    fun buildCalendarDays() {
        val maxCal = Calendar.getInstance().apply {
            add(Calendar.MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val minCal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val dates = AppUtils.getDatesBetween(
            minCal.time,
            maxCal.time
        )
        for (itr in dates) {
            AppLogger.log(
                "date", AppUtils.formatDate(
                    itr.time,
                    "yyyy-MM-dd HH:mm:ss"
                )
            )
        }
        val calendarDays = ArrayList<CalendarRes>()
        for (date in dates) {
            // Checks every upcoming appointment for every day, so the cost grows with days times
            // appointments.
            val isAvailable = availableDates.any {
                AppUtils.convertDateFormat(AppUtils.convertDateFormat(it, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd") == AppUtils.formatDate(date.time, "yyyy-MM-dd")
            }
            calendarDays.add(
                CalendarRes(
                    date,
                    false,
                    isAvailable
                )
            )
        }

        calendarAdapter.setItems(calendarDays)
        binding.grpTiming.visibility = View.VISIBLE
        selectCalendarDate(0)
    }

    /**
     * Appends to teacherSlots and allSlots rather than replacing them, so callers clear both
     * first; SlotsCallback does this through clearSlotData. With an active package only the kid
     * filter applies. Without one, teachers must also allow trials.
     */
    fun parseAvailableSlots(array: List<NewSlotRes.TeachersData>) {
        if (AppUtils.hasActivePackage(currentActivity())) {
            if (userType == "kid") {
                teacherSlots.addAll(array.filter { it.englishType.contains("children") })
            } else {
                teacherSlots.addAll(array)
            }

        } else {
            if (userType == "kid") {
                teacherSlots.addAll(array.filter { it.allowsTrial && it.englishType.contains("children") })
            } else {
                teacherSlots.addAll(array.filter { it.allowsTrial })
            }
        }
        teacherSlots.forEach { teacher ->
            teacher.slotsData.forEach { slot ->
                val slotDate = AppUtils.parseDate(
                    slot.startDateTime,
                    "yyyy-MM-dd HH:mm:ss"
                )
                // Matches a slot to an upcoming appointment by exact millisecond time. A matching
                // slot gets isBooked 1 and isBookedByMe true and stays visible. A slot booked by
                // someone else gets isBooked 1 and isBookedByMe false, and later filters drop it.
                val isInUpcomming = availableDates.any {
                    AppUtils.parseDate(
                        it,
                        "yyyy-MM-dd HH:mm:ss"
                    ).time == slotDate.time
                }
                val isBooked = slot.isBooked || isInUpcomming
                allSlots.add(
                    CustomSlotsRes(
                        teacher.teacherId,
                        slotDate.time,
                        isBooked = if (isBooked) 1 else 0,
                        isBookedByMe = isInUpcomming
                    )
                )
            }
        }
        AppLogger.log("slotArray", Gson().toJson(allSlots))
    }

    /**
     * Sorts the day's slots by time and buckets them by hour: morning 6–10, afternoon 11–17,
     * evening 18 and later. Hours 0–5 fall in no bucket. The coach list and slot selection are
     * cleared first, because any earlier selection may not be in the new bucket.
     */
    fun filterSlotsByTimeOfDay() {
        coachHorizontalAdapter.clear()
        slotsAdapter.clearSelection()
        val selectedId = binding.grpTiming.checkedButtonId
        if (selectedId == R.id.btnMorning) {
            val morningSlots = ArrayList<CustomSlotsRes>()
            for (slot in filteredSlots.sortedBy { it.date }) {
                val hr = AppUtils.formatDate(
                    slot.date,
                    "HH"
                ).toInt()
                if (6 <= hr && hr < 11) {
                    morningSlots.add(slot)
                }
            }
            // On the first pass only, an empty morning bucket does not reach the adapter. The
            // branch turns to R.id.btnAfternoon instead, so the user lands on a part of the day
            // that has slots.
            if (morningSlots.isEmpty() && firstFilter) {
                // clearChecked fires the listener with no button checked. checkedButtonId is then
                // View.NO_ID, which matches no branch, so that pass only updates the placeholder.
                // check then re-enters this method on the afternoon branch.
                binding.grpTiming.clearChecked()
                binding.grpTiming.check(
                    R.id.btnAfternoon
                )
            } else {
                firstFilter = false
                slotsAdapter.setItems(morningSlots)
            }
        } else if (selectedId == R.id.btnAfternoon) {
            val afterSlots = ArrayList<CustomSlotsRes>()
            for (slot in filteredSlots.sortedBy { it.date }) {
                val hr = AppUtils.formatDate(
                    slot.date,
                    "HH"
                ).toInt()
                if (11 <= hr && hr < 18) {
                    afterSlots.add(slot)
                }
            }
            // Same first-pass rule as the morning branch. An empty afternoon moves on to evening,
            // which re-enters this method through the toggle listener.
            if (afterSlots.isEmpty() && firstFilter) {
                binding.grpTiming.clearChecked()
                binding.grpTiming.check(
                    R.id.btnEvening
                )
            } else {
                firstFilter = false
                slotsAdapter.setItems(afterSlots)
            }
        } else if (selectedId == R.id.btnEvening) {
            val eveningSlots = ArrayList<CustomSlotsRes>()
            for (slot in filteredSlots.sortedBy { it.date }) {
                val hr = AppUtils.formatDate(
                    slot.date,
                    "HH"
                ).toInt()
                if (hr >= 18) {
                    eveningSlots.add(slot)
                }
            }
            // If the first pass still finds nothing, even in the evening, the next calendar day is
            // selected. For a logged-in user that fetches that day's slots. firstFilter is cleared
            // first, so that day shows whatever its bucket holds.
            if (eveningSlots.isEmpty() && firstFilter) {
                firstFilter = false
                selectCalendarDate(1)
            } else {
                firstFilter = false
                slotsAdapter.setItems(eveningSlots)
            }
        }
        // The placeholder follows the slot adapter count. A pass that changed buttons and set no
        // items leaves the list as it was.
        updateSlotPlaceholder()
    }

    /**
     * Requires a selected calendar day; the !! throws otherwise. Only free slots and the user's
     * own bookings are kept. distinctBy merges slots at the same time from different teachers into
     * one row, so the list shows each time once.
     */
    fun computeSlotsForDate() {
        filteredSlots.clear()

        val selectedCalendarDate = calendarAdapter.getSelectedItem()!!
        val selectedDate = selectedCalendarDate.date
        val selectedDateDayOfYear = AppUtils.dayKey(selectedDate)
        val isSelectedDateToday = AppUtils.dayKey(Date()) == selectedDateDayOfYear

        val distinctSlots = allSlots
            .filter { it.isBooked == 0 || it.isBookedByMe }
            .distinctBy { listOf(it.date, it.isBooked, it.isBookedByMe, it.isSelected) }

        if (isSelectedDateToday) {
            distinctSlots.forEach { slot ->
                val slotDate = Date(slot.date)
                if (AppUtils.dayKey(slotDate) == selectedDateDayOfYear) {
                    // Formats and re-parses the slot time at second precision, so any milliseconds
                    // in slot.date do not count in the cutoff comparison.
                    val date = AppUtils.parseDate(AppUtils.formatDate(slot.date, "yyyy-MM-dd HH:mm:ss"),"yyyy-MM-dd HH:mm:ss")

                    val slotCal = Calendar.getInstance().apply {
                        timeInMillis = date.time
                    }
                    // A slot on today is kept when it is at or after now plus 60 minutes for a
                    // free trial, or plus 6 minutes otherwise. At 10:00 a free trial keeps 11:00
                    // and drops 10:30. A paid user keeps 10:30 and drops 10:05.
                    val cutoff = Calendar.getInstance().apply {
                        add(Calendar.MINUTE, if (freeTrial) 60 else 6)
                    }
                    if (!slotCal.before(cutoff)) {
                        filteredSlots.add(slot)
                    }
                }
            }
        } else {
            distinctSlots.forEach { slot ->
                val slotDate = Date(slot.date)
                if (AppUtils.dayKey(slotDate) == selectedDateDayOfYear) {
                    filteredSlots.add(slot)
                }
            }
        }
        filterSlotsByTimeOfDay()
    }

    /**
     * Disables the time-of-day buttons while the coach list is rebuilt. buildCoachList runs
     * synchronously, so they are enabled again as soon as it returns.
     */
    fun refreshSlotList() {
        coachHorizontalAdapter.clear()
        setTimingTabsEnabled(false)
        buildCoachList()
        setTimingTabsEnabled(true)
    }

    /**
     * Lists every teacher with a free slot, or the user's own slot, whose time matches the
     * selected slot to the second. The lookup with first succeeds because each allSlots entry is
     * created from a teacherSlots teacher in parseAvailableSlots, and clearSlotData empties both
     * together. distinctBy id keeps one card per teacher.
     */
    private fun buildCoachList() {
        coachList.clear()
        val selectedSlot = slotsAdapter.getSelectedItem()
        val allAvailableSlots = ArrayList<CustomSlotsRes>()
        allSlots.forEach { slot ->
            if (slot.isBooked == 0 || slot.isBookedByMe) {
                allAvailableSlots.add(slot)
            }
        }
        allAvailableSlots.forEach { slot ->
            val selectedSlotDate =
                AppUtils.formatDate(selectedSlot!!.date, "yyyy-MM-dd HH:mm:ss")
            val currentSlotDate =
                AppUtils.formatDate(slot.date, "yyyy-MM-dd HH:mm:ss")

            if (currentSlotDate == selectedSlotDate) {
                val teacher =
                    teacherSlots.first { it.teacherId == slot.teacherId }
                coachList.add(
                    CoachRes.Response(
                        teacher.teacherId,
                        teacher.firstname,
                        teacher.lastname,
                        teacher.averageRating,
                        teacher.thumbnail ?: "",
                        teacher.totalRating,
                        currentSlotDate,
                        teacher.youtubeLink ?: "",
                        teacher.lastSevenDaysTotalRatings,
                    )
                )
            }
        }
        coachHorizontalAdapter.setItems(coachList.distinctBy { it.id })
        updateCoachPlaceholder()
    }

    /**
     * A silent load comes from onRefresh and keeps the current slot data. A normal load clears it
     * after the calendar is rebuilt.
     */
    private fun loadUpcomingAppointments(isSilent: Boolean) {
        try {
            showProgress()
            val url =
                RequestBuilder.buildUrl(
                    currentActivity(),
                    ApiEndpoints.upcomingAppointments()
                )
            ApiClient.get(currentActivity(), url.toString())
                .enqueue(UpcomingCallback(currentActivity(), isSilent))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onRefresh() {
        // baseListener is set to this activity in setupUi, which connects this override to
        // BaseActivity's refresh hook.
        loadUpcomingAppointments(true)
    }

    private fun loadUserProfile() {
        try {
            showProgress()
            ApiClient.get(currentActivity(), ApiEndpoints.userInfo())
                .enqueue(UserCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Marks loading before the request, and ReviewsCallback.onComplete clears the flag. The
     * loading row is posted through a view of this activity so that it runs on the main thread.
     * The page number is increased before it is added as the page query parameter.
     */
    private fun loadReviewPage(
        isSilent: Boolean,
        adapter: ReviewAdapter
    ) {
        try {
            reviewLoading = true
            if (!isSilent) {
                binding.rvSlots.post({
                    adapter.setLoading(
                        true
                    )
                })
            }
            pageNumber += 1
            val builder = RequestBuilder.buildUrl(
                currentActivity(),
                ApiEndpoints.teacherReviews(teacherId)
            )
            builder.addQueryParameter("page", "" + pageNumber)
            ApiClient.get(currentActivity(), builder.toString())
                .enqueue(ReviewsCallback(currentActivity(), isSilent, adapter))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Empties both adapters first so the previous day's slots and coaches are gone while the
     * request runs. The path appends the selected day in "yyyy-MM-dd" form and the device time
     * zone to the teacher slots endpoint.
     */
    private fun loadSlotsForSelectedDate() {
        try {
            slotsAdapter.clear()
            coachHorizontalAdapter.clear()
            showProgress()
            var calendar: Calendar = Calendar.getInstance()
            var selectedDate = calendarAdapter.getSelectedItem()
            calendar.time = selectedDate!!.date
            val url = RequestBuilder.buildUrl(
                currentActivity(),
                ApiEndpoints.teacherSlots() + "/date/" + AppUtils.formatDate(
                    calendar.timeInMillis,
                    "yyyy-MM-dd"
                ) + "/timezone/" + AppUtils.getTimeZone()
            )
            ApiClient.get(currentActivity(), url.toString())
                .enqueue(SlotsCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun fetchTeacherDetail(teacherId: Int) {
        try {
            showProgress()
            val builder =
                RequestBuilder.buildUrl(
                    currentActivity(),
                    ApiEndpoints.teacherDetail(teacherId)
                )
            ApiClient.get(currentActivity(), builder.toString())
                .enqueue(TeacherDetailCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shares llPlaceHolder with updateSlotPlaceholder, so whichever of the two ran last decides
     * its visibility.
     */
    fun updateCoachPlaceholder() {
        binding.llPlaceHolder.visibility =
            if (coachHorizontalAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    fun updateSlotPlaceholder() {
        binding.llPlaceHolder.visibility =
            if (slotsAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    // region Data Management Functions

    fun clearSlotData() {
        // Leaves availableDates alone, because it comes from the upcoming appointments request
        // rather than the slot request.
        filteredSlots.clear()
        coachList.clear()
        teacherSlots.clear()
        allSlots.clear()
    }

    /**
     * Picks the first teacher with an unbooked slot at the selected time, null when none has one.
     * A null selectedSlotItem throws as soon as any unbooked slot exists.
     */
    fun findCoachForSlot(selectedSlotItem: CustomSlotsRes?): CoachRes.Response? {
        val coaches = ArrayList<CoachRes.Response>()
        teacherSlots.forEach { teacher ->
            val availableSlots = teacher.slotsData.filter { !it.isBooked }
            availableSlots.forEach { slot ->
                val selectedSlotDate =
                    AppUtils.formatDate(
                        selectedSlotItem!!.date,
                        "yyyy-MM-dd HH:mm:ss"
                    )
                // Normalizes startDateTime through the same pattern so that it can be compared as
                // a string with the formatted selected time.
                val currentSlotDate = AppUtils.convertDateFormat(
                    slot.startDateTime,
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss"
                )
                if (currentSlotDate == selectedSlotDate) {
                    coaches.add(
                        CoachRes.Response(
                            teacher.teacherId,
                            teacher.firstname,
                            teacher.lastname,
                            teacher.averageRating,
                            teacher.thumbnail ?: "",
                            teacher.totalRating,
                            slot.startDateTime,
                            teacher.youtubeLink ?: "",
                            teacher.lastSevenDaysTotalRatings,
                        )
                    )
                }
            }
        }
        // When several teachers share the time, the one earliest in teacherSlots wins.
        return coaches.firstOrNull()
    }

    // endregion

    fun onBookingSuccess(bookingId: Int) {
        // Free-trial bookings send the booking id as session_id to Firebase and AppsFlyer under
        // "free_session", and to the Facebook logger as "StartTrial".
        if (freeTrial) {
            val bundle = Bundle().apply {
                putString("session_id", "$bookingId")
            }
            FirebaseAnalytics.getInstance(currentActivity())
                .logEvent(
                    "free_session",
                    bundle
                )
            val afInstance = AppsFlyerLib.getInstance()
            val eventValues = HashMap<String, Any>()
            eventValues["session_id"] = "$bookingId"
            afInstance.logEvent(
                currentActivity(),
                "free_session", eventValues
            )
            var tracker = AppEventsLogger.newLogger(currentActivity())
            tracker.logEvent("StartTrial", bundle)
        }
        // Reads the slot and coach selections as they are when the response arrives, so they are
        // expected to be unchanged since the request.
        val selectedSlot = slotsAdapter.getSelectedItem()
        var selectedCoach = coachHorizontalAdapter.getSelected()
        if (selectedCoach == null) {
            selectedCoach = findCoachForSlot(selectedSlot)
        }
        if (selectedSlot != null) {
            val dateStr = AppUtils.formatDate(
                selectedSlot.date,
                "EEE, dd MMM yyyy"
            )
            val cal = Calendar.getInstance().apply {
                timeInMillis = selectedSlot.date
            }
            val timeStr = AppUtils.formatDate(cal.timeInMillis, "HH:mm")
            // Lessons are shown as 25 minutes long, so a 09:30 start displays an end of 09:55.
            cal.add(Calendar.MINUTE, 25)
            val endStr = AppUtils.formatDate(cal.timeInMillis, "HH:mm")

            val appointment = AppointmentDetailTempRes(
                bookingId,
                getString(R.string.teacher_name_prefix) + " " + selectedCoach?.firstName,
                dateStr,
                timeStr,
                endStr
            )
            // The preference defaults to true when it has never been stored. When it is true,
            // saved session preferences choose between the preferences dialog and the
            // saved-preferences dialog. When it is false, the appointment detail opens directly.
            if (AppUtils.getBooleanPreference(this@BookAppointment2Activity, "need_to_show_preference_dialog", true)) {
                val preferenceRes =
                    AppUtils.getSessionPreferences(currentActivity())
                if (preferenceRes == null) {
                    showSessionPreferencesDialog(freeTrial, false, appointment)
                } else {
                    showSavedPreferencesDialog(freeTrial, false, appointment, preferenceRes)
                }
            } else {
                openAppointmentDetail(freeTrial, false, appointment)
            }
        }
    }

    // region Inner Classes

    inner class UpcomingCallback(
        context: Activity,
        private val isSilent: Boolean
    ) : ApiCallback(context) {

        override fun onSuccess(
            response: String
        ) {
            try {
                // An empty body is skipped without an error, and onComplete still hides the
                // progress indicator.
                if (response.length > 0) {
                    val upcomingRes = Gson().fromJson(
                        response,
                        UpcomingAppointmentRes::class.java
                    )
                    if (upcomingRes.appointments.isNotEmpty()) {
                        // Replaced only when appointments exist, so availableDates keeps its old
                        // contents when the list is empty.
                        availableDates.clear()
                        availableDates.addAll(upcomingRes.appointments)
                    }
                    buildCalendarDays()
                    if (!isSilent) {
                        // This runs after buildCalendarDays has only started the asynchronous slot
                        // request, so that request's response still refills the lists.
                        clearSlotData()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


        override fun onError(
            errorMessage: String,
            code: Int
        ) {
        }


        override fun onComplete() {
            hideProgress()
        }
    }

    inner class UserCallback(context: Activity) : ApiCallback(context) {

        override fun onSuccess(
            response: String
        ) {
            try {
                if (response.length > 0) {
                    val user = Gson().fromJson(response, UserRes::class.java)
                    // Stores the fresh user under "user_response", the same profile data setupUi
                    // reads through AppUtils.getSavedUser on a later launch.
                    AppUtils.savePreference(
                        this@BookAppointment2Activity,
                        "user_response",
                        (Gson().toJson(user))
                    )
                    // The trial state is recomputed from the server, so a user whose trial
                    // sessions ran out switches to the paid flow here.
                    freeTrial = user.user.studentOptions.countTrialSessions > 0
                    binding.llNote.visibility = if (freeTrial) View.VISIBLE  else View.GONE
                    if (!freeTrial) {
                        binding.btnProceed.text = getString(R.string.book_appointment)
                        setupToolbar()
                        // Paid users get their upcoming appointments before the calendar is built.
                        // Free-trial users build the calendar from whatever is already in
                        // availableDates.
                        loadUpcomingAppointments(false)
                    } else {
                        binding.btnProceed.text = getString(R.string.book_free_trial)
                        userType = user.user.userDetails.ageGroup
                        buildCalendarDays()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


        override fun onError(
            errorMessage: String,
            code: Int
        ) {
        }


        override fun onComplete() {
            hideProgress()
        }
    }

    inner class SlotsCallback(context: Activity) :
        ApiCallback(context) {

        override fun onSuccess(
            response: String
        ) {
            try {
                if (response.length > 0) {
                    val slotRes = Gson().fromJson(
                        response,
                        NewSlotRes::class.java
                    )
                    binding.llNote.visibility = if (freeTrial) View.VISIBLE  else View.GONE
                    // parseAvailableSlots appends, so the old day's data must be cleared before
                    // the new response is parsed.
                    clearSlotData()
                    parseAvailableSlots(slotRes.teachersData)
                    computeSlotsForDate()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(
            errorMessage: String,
            code: Int
        ) {
        }


        override fun onComplete() {
            hideProgress()
        }
    }

    inner class TeacherDetailCallback(
        context: Activity
    ) : ApiCallback(
        context
    ) {

        override fun onSuccess(
            response: String
        ) {
            try {
                if (response.length > 0) {
                    val teacherDetail = Gson().fromJson(
                        response,
                        TeacherDetailRes::class.java
                    )
                    showTeacherDetailDialog(teacherDetail)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(
            errorMessage: String,
            code: Int
        ) {
        }


        override fun onComplete() {
            hideProgress()
        }
    }


    inner class ReviewsCallback(
        context: Activity,
        private val isSilent: Boolean,
        private val adapter: ReviewAdapter
    ) : ApiCallback(
        context
    ) {

        override fun onSuccess(
            response: String
        ) {
            try {
                if (response.length > 0) {
                    val reviewRes = Gson().fromJson(
                        response,
                        ReviewRes::class.java
                    )
                    // An empty page sets reviewsEnded, which stops the scroll listener from asking
                    // for more.
                    if (reviewRes.data.isNotEmpty()) adapter.addItems(reviewRes.data)
                    else {
                        reviewsEnded = true
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(
            errorMessage: String,
            code: Int
        ) {
        }

        override fun onComplete() {
            // Runs after success or failure alike, so a failed page does not block later
            // scroll-triggered requests.
            reviewLoading = false
            try {
                if (!isSilent) {
                    binding.rvSlots.post({
                        // The loading row is removed only for non-silent requests, the only ones
                        // that added it.
                        reset()
                    })
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun reset() {
            adapter.setLoading(false)
        }
    }

    inner class BookingCallback(context: Activity) : ApiCallback(context, false) {

        override fun onSuccess(
            response: String
        ) {
            try {
                if (response.length > 0) {
                    val bookingRes = Gson().fromJson(
                        response,
                        BookAppointmentRes::class.java
                    )
                    onBookingSuccess(bookingRes.appointmentId)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


        override fun onError(
            errorMessage: String,
            code: Int
        ) {
            // A 307 response goes to handleRedirect and shows no error dialog. Any other error
            // shows a message built by AppUtils.getErrorMessage.
            if (code == 307) {
                handleRedirect()
                return
            }
            showErrorDialog(AppUtils.getErrorMessage(currentActivity(), errorMessage))
        }


        override fun onComplete() {
            hideProgress()
        }
    }
}
