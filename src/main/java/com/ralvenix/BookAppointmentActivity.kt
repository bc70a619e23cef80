/*
 * Lets the user pick a day and a time slot with one teacher and book an appointment there,
 * reschedule an existing one when an appointmentId is passed, or subscribe to a booked slot or to
 * a fully booked day. Loading runs as a chain of requests: subscriptions, then upcoming
 * appointments, which build the day list and calendar dots, then selection of the first day, which
 * fetches that day's slots. Each day change goes through selectDate, which reloads slots, and the
 * slot response decides whether the slot list or the subscribe option is shown. The callbacks
 * update shared state in place: the subscription cache, the upcoming appointment times,
 * selectedDate and the two adapters. Booking runs from onBookClick through submitAppointment and
 * BookAppointmentCallback into the appointment detail flow.
 */
package com.ralvenix

import adapters.CalendarAdapter
import adapters.SlotsAdapter
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.gson.Gson
import com.ralvenix.objects.AddSubscribeRes
import com.ralvenix.objects.AppointmentDetailTempRes
import com.ralvenix.objects.BookAppointmentRes
import com.ralvenix.objects.CalendarRes
import com.ralvenix.objects.CustomSlotsRes
import com.ralvenix.objects.Res
import com.ralvenix.objects.SlotsRes
import com.ralvenix.objects.SubscribeSlotRes
import com.ralvenix.objects.UpcomingAppointmentRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import android.view.LayoutInflater
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.ralvenix.databinding.ActivityBookAppointmentBinding
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * Implements RefreshListener and registers itself as baseListener in initViews; its onRefresh
 * answers by recreating the activity.
 */
class BookAppointmentActivity : BaseActivity<ActivityBookAppointmentBinding>(), BaseActivity.RefreshListener {

    /**
     * Both adapters are created in initViews, calendarAdapter inside setupCalendarRecycler, so
     * code touching them must run after onInit; slotsAdapter holds the slots of the day selected
     * in calendarAdapter.
     */
    lateinit var slotsAdapter: SlotsAdapter
    lateinit var calendarAdapter: CalendarAdapter

    /**
     * Teacher whose slots and subscriptions are requested; stays 0 when the launching intent has
     * no teacherId extra, and every subscription lookup filters by it.
     */
    var teacherId: Int = 0
    /**
     * Non-zero switches the screen to reschedule mode: initViews changes title and button text,
     * submitAppointment sends a PUT for this id instead of a POST, and goToAppointmentDetail
     * passes appointmentId != 0 on.
     */
    private var appointmentId: Int = 0
    /**
     * Local cache of the user's subscriptions, null until SubscribeSlotsCallback parses a
     * response; AddSubscriptionCallback appends to it and CancelSubscriptionCallback removes from
     * it, so lookups reflect changes made here without a refetch. Entries with an empty time are
     * whole-day subscriptions, the others belong to one slot.
     */
    var subscribeSlots: SubscribeSlotRes? = null
    /**
     * When true, SlotsResponseCallback needs a free slot at least 60 minutes ahead instead of 6
     * before it treats the day as bookable.
     */
    var hasSubscription: Boolean = false
    override val bindingInflater: (LayoutInflater) -> ActivityBookAppointmentBinding = ActivityBookAppointmentBinding::inflate
    /**
     * Order matters: extras must be read before initViews, which picks title and button text from
     * appointmentId and starts requests that use teacherId.
     */
    override fun onInit() {
        setupToolbar()
        readIntentExtras()
        initViews()
    }

    private fun readIntentExtras() {
        try {
            // Each key is checked on its own, so a missing extra leaves that field at 0 while the
            // other can still be read.
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("teacherId")) {
                    teacherId = intent.getIntExtra("teacherId", 0)
                }
                if (intent.extras!!.containsKey("appointmentId")) {
                    appointmentId = intent.getIntExtra("appointmentId", 0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews() {
        baseListener = this@BookAppointmentActivity
        if (appointmentId!=0)
        {
            setToolbarTitle(getString(R.string.reschedule_appointment))
            binding.btnBookAppointment.text=getString(R.string.reschedule)
        }
        else {
            setToolbarTitle(getString(R.string.book_appointment))
        }

       footerBinding().llInvite.isVisible=false
        slotsAdapter = SlotsAdapter(currentActivity())
        binding.mRecyclerViewSlots.adapter = slotsAdapter

        // Slot taps follow isBooked: a free slot (0) becomes the selected one unless it already
        // is; a slot booked by someone else (1) opens the subscribe or unsubscribe dialog; a slot
        // booked by the user does nothing.
        slotsAdapter.setOnItemClickListener(object : SlotsAdapter.SlotClickListener {
            override fun onItemClick(pos: Int) {
                try {
                    val data = slotsAdapter.getItem(pos)
                    if (data.isBooked == 0) {
                        if (!data.isSelected) {
                            slotsAdapter.select(pos, false)
                        }
                    } else if (data.isBooked == 1) {
                        if (!data.isBookedByMe) {
                            val cal = Calendar.getInstance()
                            // The slot time is formatted and parsed back with one pattern, then
                            // compared with a cutoff of now plus 6 minutes; a booked slot starting
                            // earlier than that is ignored. Example at exactly 10:00:00: a slot at
                            // 10:05 is skipped, one at 10:06 goes on.
                            val slotDate = AppUtils.parseDate(AppUtils.formatDate(data.date, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss")
                            cal.timeInMillis = slotDate.time
                            val cutoff = Calendar.getInstance()
                            cutoff.add(Calendar.MINUTE, 6)
                            if (!cal.before(cutoff)) {
                                slotsAdapter.clearSelection()
                                // The "yyyy-MM-dd HH:mm" string is split on the space into date
                                // and time; stored subscription times carry seconds, hence the
                                // ":00" appended when comparing, so a slot time of 14:30 matches a
                                // stored 14:30:00.
                                val dateTime = AppUtils.formatServerDate(data.date, "yyyy-MM-dd HH:mm")
                                val dateTimeArr = dateTime.split(" ")
                                val date = dateTimeArr[0]
                                val time = dateTimeArr[1]
                                // id of an existing subscription to this slot, -1 if none
                                var foundId = -1
                                // Only subscriptions of this teacherId are searched, and the first
                                // one with the same date and time supplies the id; that id decides
                                // whether the dialog offers subscribing or unsubscribing.
                                if (subscribeSlots != null) {
                                    val arList = subscribeSlots!!.subscribedSlots!!
                                        .filter { it.teacherId == teacherId }.toList()
                                    for (slot in arList) {
                                        if (slot.date == date && slot.time == "$time:00") {
                                            foundId = slot.id
                                            break
                                        }
                                    }
                                }
                                showConfirmDialog(date, time, foundId)
                            }
                        }
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
        })
        // hasSubscription is assigned only here, so its value holds for the life of this activity
        // instance.
        hasSubscription = AppUtils.hasActivePackage(currentActivity())
        binding.btnBookAppointment.setOnClickListener { onBookClick(this) }
        binding.llSubscribe.setOnClickListener { onSubscribeClick(this) }
        binding.toggleViewMode.addOnButtonCheckedListener { _, checkedId, isChecked ->
            onViewModeChanged(this@BookAppointmentActivity, checkedId, isChecked)
        }
        // The calendar adapter must exist before fetchSubscribedSlots starts the request chain,
        // because that chain ends in loadCalendarDays, which fills and selects from it.
        setupCalendarRecycler()
        setupCalendar()
        // Starts the load chain: subscriptions, then upcoming appointments, then calendar days,
        // then the slots of the first day.
        fetchSubscribedSlots()
    }

    /**
     * called when subscribe now button tapped
     */
    private fun onSubscribeClick(activity: BookAppointmentActivity) {
        // Looks for a whole-day subscription (empty time) of this teacher on selectedDate; with no
        // break, the last match wins. None found posts a new day subscription; otherwise that one
        // is cancelled with selectOnSuccess true, which selects the subscribe button again
        // afterwards.
        var id = -1
        if (subscribeSlots != null) {
            val arList = subscribeSlots!!.subscribedSlots!!.filter { it.teacherId == teacherId }.toList()
            val subscribeArList = arList.filter { it.time.isNullOrEmpty() }.toList()
            for (item in subscribeArList) {
                if (item.date == selectedDate) {
                    id = item.id
                }
            }
        }
        if (id == -1) {
            bookAppointment(selectedDate)
        } else {
            cancelSubscription(id, true)
        }
    }

    /**
     * Posts a subscription to the teacher's subscribe-slots endpoint with the given date and time.
     * An empty time, the default, makes it a whole-day subscription; AddSubscriptionCallback gets
     * the time to tell the two kinds apart.
     */
    private fun bookAppointment(date: String = "", time: String = "") {
        try {
            showProgress()
            val json = JSONObject()
            json.put("date", date)
            json.put("time", time)
            val body = RequestBuilder.build(
                currentActivity(),
                json
            )
            ApiClient.post(
                currentActivity(), body,
                ApiEndpoints.subscribeSlots(teacherId)
            )
                .enqueue(AddSubscriptionCallback(currentActivity(), time))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes subscription id under the teacher's subscribe-slots path; selectOnSuccess is true
     * only for day subscriptions cancelled from the subscribe button, so slot cancels from the
     * dialog leave that button as it is.
     */
    private fun cancelSubscription(id: Int, selectOnSuccess: Boolean) {
        try {
            showProgress()
            ApiClient.delete(currentActivity(), ApiEndpoints.subscribeSlots(teacherId) + "/" + id)
                .enqueue(CancelSubscriptionCallback(currentActivity(), id, selectOnSuccess))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * called to book the selected slot, or to reschedule the appointment to it
     */
    private fun submitAppointment() {
        // Reached from onBookClick or the confirm dialog, both after a slot was selected. The
        // slot's epoch millis go through formatServerDate, then are cut into a yyyy-MM-dd date and
        // an HH:mm start time.
        try {
            showProgress()

            val json = JSONObject()

            val slot = slotsAdapter.getSelectedItem()
            if (slot != null) {
                // Reschedule sends newDate and newStartTime by PUT to the appointment's own URL; a
                // new booking sends date, startTime and teacherId by POST. Both answers go to
                // BookAppointmentCallback.
                if (appointmentId != 0) {
                    val dt = AppUtils.formatServerDate(slot.date, "yyyy-MM-dd HH:mm:ss")
                    json.put(
                        "newDate",
                        AppUtils.convertDateFormat(dt, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
                    )
                    json.put(
                        "newStartTime",
                        AppUtils.convertDateFormat(dt, "yyyy-MM-dd HH:mm:ss", "HH:mm")
                    )

                    val body = RequestBuilder.build(
                        currentActivity(),
                        json
                    )
                    ApiClient.put(
                        currentActivity(), body,
                        ApiEndpoints.appointments() + "/" + appointmentId
                    )
                        .enqueue(
                            BookAppointmentCallback(currentActivity())
                        )

                } else {
                    val dt = AppUtils.formatServerDate(slot.date, "yyyy-MM-dd HH:mm:ss")
                    json.put(
                        "date",
                        AppUtils.convertDateFormat(dt, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
                    )
                    json.put(
                        "startTime",
                        AppUtils.convertDateFormat(dt, "yyyy-MM-dd HH:mm:ss", "HH:mm")
                    )
                    json.put("teacherId", teacherId)
                    val body = RequestBuilder.build(
                        currentActivity(),
                        json
                    )
                    ApiClient.post(
                        currentActivity(), body,
                        ApiEndpoints.appointments()
                    )
                        .enqueue(
                            BookAppointmentCallback(currentActivity())
                        )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * called to get slots available for appointments
     */
    private fun fetchSlotsForDate() {
        // Requires a selected calendar item, which selectDate sets just before calling this. The
        // list is cleared first so an unusable response leaves it empty, and the path carries the
        // day as yyyy-MM-dd plus the value of AppUtils.getTimeZone.
        try {
            slotsAdapter.clear()
            showProgress()
            val cal = Calendar.getInstance()
            val slot = calendarAdapter.getSelectedItem()
            cal.time = slot!!.date
            val dateStr = AppUtils.formatDate(cal.timeInMillis, "yyyy-MM-dd")
            val url = RequestBuilder.buildUrl(
                currentActivity(),
                ApiEndpoints.teacherSlots(teacherId) + "/date/" + dateStr + "/timezone/" + AppUtils.getTimeZone()
            )
            ApiClient.get(currentActivity(), url.toString())
                .enqueue(SlotsResponseCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the placeholder exactly when the slot list is empty; SlotsResponseCallback calls it
     * after deciding whether to fill the list.
     */
    fun updateEmptyState() {
        val showEmpty = slotsAdapter.itemCount == 0
        binding.layoutPlaceholder.llPlaceHolder.isVisible = showEmpty
    }


    private fun fetchSubscribedSlots() {
        try {
            // The progress shown here is not hidden by SubscribeSlotsCallback; it stays up through
            // the chained upcoming-appointments request and is hidden in that callback's
            // onComplete.
            showProgress()
            val url = RequestBuilder.buildUrl(
                currentActivity(),
                ApiEndpoints.subscribeSlots(teacherId)
            ).toString()
            ApiClient.get(currentActivity(), url)
                .enqueue(SubscribeSlotsCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No showProgress here, because it runs while the indicator from fetchSubscribedSlots is still
     * shown.
     */
    private fun fetchUpcomingAppointments() {
        try {
            val url = RequestBuilder.buildUrl(
                currentActivity(),
                ApiEndpoints.upcomingAppointments()
            )
            ApiClient.get(currentActivity(), url.toString())
                .enqueue(UpcomingAppointmentsCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a selected slot, else a toast. minutes uses integer division, so partial minutes
     * are dropped: a slot 2h00m59s away gives 120 and still asks for confirmation, one 2h01m away
     * gives 121 and submits directly. A slot already past gives a negative value and also goes to
     * the dialog.
     */
    private fun onBookClick(activity: BookAppointmentActivity) {
        if (activity.slotsAdapter.hasSelection()) {
            val selectedSlot = activity.slotsAdapter.getSelectedItem()
            if (selectedSlot != null) {
                val currentTime = Date()
                val time = selectedSlot.date
                val minutes = (time - currentTime.time) / (60 * 1000)
                if (minutes <= 120) {
                    activity.showConfirmBookingDialog()
                } else {
                    activity.submitAppointment()
                }
            }
        } else {
            AppUtils.showToast(
                activity,
                activity.getString(R.string.select_slot_first)
            )
        }
    }


    private fun onViewModeChanged(
        activity: BookAppointmentActivity,
        checkedId: Int,
        isChecked: Boolean
    ) {
        // Unchecked events are ignored, so only the newly checked button acts. The first branch
        // tests checkedId, the second the group's checkedButtonId; calendar mode also moves the
        // widget selection to the day selected in calendarAdapter.
        if (isChecked) {
            when {
                checkedId ==
                        R.id.btnListView -> {
                    binding.mRecyclerViewCalendar.isVisible = true
                    binding.calendarView.isVisible = false
                }

                binding.toggleViewMode.checkedButtonId ==
                        R.id.btnCalendarView -> {
                    binding.mRecyclerViewCalendar.isVisible = false
                    binding.calendarView.isVisible = true
                    if (activity.calendarAdapter.getSelectedItem() != null) {
                        val cal = Calendar.getInstance()
                        cal.timeInMillis = activity.calendarAdapter.getSelectedItem()?.date?.time!!
                        // Calendar months are 0-based while CalendarDay.from is given a 1-based
                        // month here, hence the +1; onCalendarDateSelected subtracts 1 for the
                        // reverse.
                        val calDay = CalendarDay.from(
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.DAY_OF_MONTH)
                        )
                        binding.calendarView.setSelectedDate(calDay)
                    }
                }
            }
        }
    }

    ////////////////////////////////////
    /// CALENDAR
    ///////////////////////////////////

    fun setupCalendar() {
        // Bounds: today until one month ahead, minus a day
        val currentCalendar = Calendar.getInstance()
        // Upper bound is one month ahead minus one day: opened on the 10th, the last selectable
        // day is the 9th of the next month.
        val maxCalendar = Calendar.getInstance()
        maxCalendar.add(Calendar.MONTH, 1)
        maxCalendar.add(Calendar.DAY_OF_MONTH, -1)

        val minDate = CalendarDay.from(
            currentCalendar.get(Calendar.YEAR),
            currentCalendar.get(Calendar.MONTH) + 1,
            currentCalendar.get(Calendar.DAY_OF_MONTH)
        )

        val maxDate = CalendarDay.from(
            maxCalendar.get(Calendar.YEAR),
            maxCalendar.get(Calendar.MONTH) + 1,
            maxCalendar.get(Calendar.DAY_OF_MONTH)
        )

        // Configure the calendar view range
        binding.calendarView.state().edit()
            .setMinimumDate(minDate)
            .setMaximumDate(maxDate)
            .setCalendarDisplayMode(CalendarMode.MONTHS)
            .setShowWeekDays(true)
            .commit()

        // Widget taps are mapped back onto calendarAdapter, which drives slot loading through
        // selectDate.
        binding.calendarView.setOnDateChangedListener { widget, date, selected ->
            onCalendarDateSelected(this, widget, date, selected)
        }
    }

    private fun onCalendarDateSelected(
        bookAppointmentActivity: BookAppointmentActivity,
        widget: MaterialCalendarView, date: CalendarDay, selected: Boolean
    ) {
        val cal = Calendar.getInstance()
        // Taps are ignored until calendarAdapter exists and has a selection. A different day is
        // rebuilt as local midnight and matched by exact Date equality against the adapter items,
        // whose start date was zeroed to midnight in loadCalendarDays; a match is selected and
        // scrolled into view, no match changes nothing.
        if (::calendarAdapter.isInitialized && calendarAdapter.getSelectedItem() != null) {
            cal.timeInMillis =
                bookAppointmentActivity.calendarAdapter.getSelectedItem()?.date?.time!!

            val calDay = CalendarDay.from(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)
            )

            // Tapping the day that is already selected does nothing, so its slots are not fetched
            // again.
            if (calDay != date) {
                val pickedDate = Calendar.getInstance()
                pickedDate[Calendar.DAY_OF_MONTH] = date.day
                pickedDate[Calendar.MONTH] = date.month - 1
                pickedDate[Calendar.YEAR] = date.year
                pickedDate[Calendar.HOUR_OF_DAY] = 0
                pickedDate[Calendar.MINUTE] = 0
                pickedDate[Calendar.SECOND] = 0
                pickedDate[Calendar.MILLISECOND] = 0
                AppLogger.log(
                    "date picker", AppUtils.formatDate(
                        pickedDate.timeInMillis, "yyyy-MM-dd HH:mm:ss"
                    )
                )

                for (i in bookAppointmentActivity.calendarAdapter.getItems().indices) {
                    val slot = bookAppointmentActivity.calendarAdapter.getItems()[i]
                    if (slot.date == pickedDate.time) {
                        bookAppointmentActivity.selectDate(i)
                        bookAppointmentActivity.binding.mRecyclerViewCalendar.layoutManager!!
                            .scrollToPosition(i)
                        break
                    }
                }
            }
        }
    }

    fun setupCalendarRecycler() {
        val rv = binding.mRecyclerViewCalendar
        calendarAdapter = CalendarAdapter(currentActivity())
        rv.adapter = calendarAdapter
        calendarAdapter.setOnItemClickListener(object : CalendarAdapter.DateClickListener {
            override fun onItemClick(pos: Int) {
                // A tap on an already selected day is ignored, which avoids a second slot request
                // for the same day.
                if (!calendarAdapter.getItem(pos).isSelected) {
                    selectDate(pos)
                }
            }
        })
    }

    /**
     * Selected day as yyyy-MM-dd, set by selectDate; compared with subscription dates to find
     * whole-day subscriptions.
     */
    var selectedDate: String = ""
    /**
     * Upcoming appointment times as server strings, filled by UpcomingAppointmentsCallback;
     * loadCalendarDays marks the days holding one and SlotsResponseCallback flags the matching
     * slot as reserved.
     */
    val subscribedTimes = ArrayList<String>()
    /**
     * Single place where the day changes: updates the adapter selection and selectedDate, then
     * reloads that day's slots. Callers are list taps, calendar widget taps and loadCalendarDays
     * with index 0.
     */
    fun selectDate(pos: Int) {
        calendarAdapter.select(pos, false)

        val slot = calendarAdapter.getItem(pos)
        selectedDate = AppUtils.formatDate(slot.date.time, "yyyy-MM-dd")
        AppLogger.log("whenSelectionChanged called ", slot.date.toString())
        fetchSlotsForDate()
    }

    /**
     * add dots under upcoming appointment entries
     */
    fun loadCalendarDays() {

        // Start date (today) and end date (one month from today)
        val cal = Calendar.getInstance()
        // The end is zeroed to midnight like the start below, so both bounds fall on day
        // boundaries.
        cal.add(Calendar.MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        val startDate = Calendar.getInstance()
        startDate.set(Calendar.HOUR_OF_DAY, 0)
        startDate.set(Calendar.MINUTE, 0)
        startDate.set(Calendar.SECOND, 0)
        startDate.set(Calendar.MILLISECOND, 0)
        val startDatePeriod = startDate.time
        val endDatePeriod = cal.time

        val dates = AppUtils.getDatesBetween(startDatePeriod, endDatePeriod)

        for (date in dates) {
            AppLogger.log(
                "date", AppUtils.formatDate(
                    date.time, "yyyy-MM-dd HH:mm:ss"
                )
            )
        }

        val items = ArrayList<CalendarRes>()
        for (date in dates) {
            var isReserved = false
            // A day is marked when any upcoming appointment, converted from server time and cut to
            // yyyy-MM-dd, equals that day's yyyy-MM-dd; the first match ends the search, and one
            // appointment marks only its own day.
            if (subscribedTimes.isNotEmpty()) {
                for (s in subscribedTimes) {
                    val slotDate = AppUtils.convertDateFormat(
                        AppUtils.convertServerDate(s, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"),
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
                    )
                    if (AppUtils.formatDate(
                            date.time, "yyyy-MM-dd"
                        ) == slotDate
                    ) {
                        isReserved = true
                        break
                    }
                }
            }
            // The flag passed third is read back as isBooked when choosing the days that get a dot
            // below.
            items.add(CalendarRes(date, false, isReserved))
        }
        calendarAdapter.setItems(items)
        // Old decorators are removed first, so a reload does not keep dots for days that no longer
        // hold an appointment.
        binding.calendarView.removeDecorators()
        val bookedDays = items.filter { it.isBooked }.toList()
        for (day in bookedDays) {
            val calClick = Calendar.getInstance()
            calClick.time = day.date
            val calendarDay = CalendarDay.from(
                calClick.get(Calendar.YEAR), calClick.get(Calendar.MONTH) + 1,
                calClick.get(Calendar.DAY_OF_MONTH)
            )
            binding.calendarView.addDecorator(
                CurrentDayDecorator(currentActivity(), calendarDay)
            )
        }
        // Selecting index 0 starts the first slot fetch; getItem(0) needs at least one date, and
        // updateViewModeVisibility, called right after, relies on this selection existing.
        selectDate(0)
    }


    /**
     * Called after loadCalendarDays so that the selection it force-reads exists. Scrolls the day
     * list back to its start and shows whichever view the toggle has checked; in calendar mode it
     * moves the widget's selected day to the adapter's.
     */
    fun updateViewModeVisibility() {
        binding.mRecyclerViewCalendar.scrollToPosition(0)
        when {
            binding.toggleViewMode.checkedButtonId ==
                    R.id.btnListView -> {
                binding.mRecyclerViewCalendar.isVisible = true
                binding.calendarView.isVisible = false
            }

            binding.toggleViewMode.checkedButtonId ==
                    R.id.btnCalendarView -> {
                binding.mRecyclerViewCalendar.isVisible = false
                binding.calendarView.isVisible = true

                val cal = Calendar.getInstance()
                cal.timeInMillis = this.calendarAdapter.getSelectedItem()?.date?.time!!
                val calDay = CalendarDay.from(
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH)
                )
                binding.calendarView.setSelectedDate(calDay)
            }
        }

    }

    //////////////////////////
    // DIALOGS
    //////////////////////////

    fun showUpgradePromptIfDue() {
        // Two gates: AppUtils.shouldShowUpgradePrompt, then at most one prompt per 10 days,
        // 10*24*60*60*1000 = 864,000,000 ms. A stored 0, meaning never shown, passes at once. The
        // saved time is when the dialog opened, not when it was answered.
        if (!AppUtils.shouldShowUpgradePrompt(currentActivity())) {
            return
        }

        val lastTime = AppUtils.getLongPreference(
            this,
            "last_shown_time", 0L
        )
        val current = Date()

        if (lastTime == 0L || current.time - lastTime > 10 * 24 * 60 * 60 * 1000L) {
            showSubscribePrompt()
            AppUtils.savePreference(
                this,
                "last_shown_time", current.time
            )
        }
    }

    /**
     * The positive button moves to the auto-schedule screen and closes this one; the negative
     * button adds nothing beyond dismissing.
     */
    fun showSubscribePrompt() {
        MaterialAlertDialogBuilder(
            currentActivity()
        )
            .setTitle(getString(R.string.dialog_title))
            .setMessage(getString(R.string.auto_schedule_message))
            .setPositiveButton(
                getString(R.string.auto_schedule)
            ) { _, _ ->
                onAutoScheduleClick(this)
            }
            .setNegativeButton(
                getString(R.string.not_now)
            ) { _, _ -> onCancelClick() }.create().apply { this.show() }
    }

    /**
     * called when the negative button of the subscribe prompt dialog is tapped
     */
    private fun onCancelClick() {

    }

    /**
     * called when the positive button of the subscribe prompt dialog is tapped
     */
    private fun onAutoScheduleClick(activity: BookAppointmentActivity) {
        AppUtils.launchActivity(
            activity,
            Intent(activity.currentActivity(), AutoScheduleActivity::class.java)
        )
        AppUtils.closeActivity(activity)
    }

    /**
     * Used by BookAppointmentCallback for failed bookings; it has a single OK button whose handler
     * does nothing further.
     */
    fun showErrorDialog(message: String) {
      MaterialAlertDialogBuilder(
            currentActivity()
        )
          .setMessage(message)
          .setPositiveButton(
                getString(R.string.ok)
            ) { _, _ -> onOkClick() }.create().apply { this.show() }
    }

    private fun onOkClick() {

    }

    /**
     * Shown by onBookClick for slots at most 120 minutes away; only Yes submits, No just closes
     * the dialog.
     */
    fun showConfirmBookingDialog() {
        MaterialAlertDialogBuilder(
            currentActivity()
        )
            .setTitle(getString(R.string.dialog_title))
            .setMessage(getString(R.string.book_soon_message))
            .setPositiveButton(
                getString(R.string.yes)
            ) { _, _ ->
                submitAppointment()
            }
            .setNegativeButton(getString(R.string.no), null).create().
            apply {
                this.show()
            }
    }

    /**
     * id -1 means the booked slot has no subscription yet, so the texts offer subscribing; any
     * other id offers unsubscribing that subscription. date and time are kept for a new
     * subscription.
     */
    fun showConfirmDialog(date: String, time: String, id: Int) {
        val msg: String = if (id == -1) {
            getString(R.string.subscribe_slot_message)
        } else {
            getString(R.string.unsubscribe_slot_message)
        }
        val btn: String = if (id == -1) {
            getString(R.string.subscribe)
        } else {
            getString(R.string.unsubscribe)
        }
       MaterialAlertDialogBuilder(
            currentActivity()
        ).setTitle(getString(R.string.slot_already_booked))
            .setMessage(msg)
            .setNegativeButton(getString(R.string.cancel))
            { _, _ -> onIgnoreClick() }
            .setPositiveButton(btn) { _, _ -> onConfirmBookingClick(id, this, date, time) }
            .create().apply { this.show() }
    }

    private fun onIgnoreClick() {

    }

    private fun onConfirmBookingClick(
        id: Int,
        activity: BookAppointmentActivity,
        date: String,
        time: String,
    ) {
        // A new subscription carries the slot's time, so AddSubscriptionCallback leaves the day
        // subscribe button alone; cancelling passes selectOnSuccess false for the same reason.
        if (id == -1) {
            activity.bookAppointment(date, time)
        } else {
            activity.cancelSubscription(id, false)
        }
    }

    ////////////////////////////////////////////
    /// CALLBACKS
    ///////////////////////////////////////////

    inner class CancelSubscriptionCallback(
        context: Activity, private val slotId: Int,
        private val selectOnSuccess: Boolean
    ) : ApiCallback(context) {
        /**
         * Shows the server message, then drops the entry with slotId from the local cache so later
         * lookups no longer find it; the subscribe button is selected again only for day cancels.
         * An empty body skips all of this.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(response, Res::class.java)
                    AppUtils.showToast(this@BookAppointmentActivity, res.message)
                    if (subscribeSlots != null) {
                        var slotFound: SubscribeSlotRes.SubscribedSlot? = null
                        for (slot in subscribeSlots!!.subscribedSlots!!) {
                            if (slot.id == slotId) {
                                slotFound = slot
                                break
                            }
                        }
                        if (slotFound != null) {
                            subscribeSlots!!.subscribedSlots!!.remove(slotFound)
                        }
                    }
                    if (selectOnSuccess) {
                        binding.llSubscribe.isSelected = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }

        override fun onError(response: String, httpCode: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    inner class AddSubscriptionCallback(
        context: Activity,
        private val selectedTime: String
    ) :
        ApiCallback(context) {

        /**
         * Adds the returned subscriber to the cache, first creating an empty SubscribeSlotRes when
         * none was fetched, so later lookups see the new subscription. An empty selectedTime marks
         * a whole-day subscription, which deselects the subscribe button.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res =
                        Gson().fromJson(response, AddSubscribeRes::class.java)
                    AppUtils.showToast(this@BookAppointmentActivity, res.message)
                    if (subscribeSlots != null) {
                        subscribeSlots!!.subscribedSlots!!.add(res.subscriber)
                    } else {
                        subscribeSlots = SubscribeSlotRes(
                            "",
                            ArrayList()
                        )
                        subscribeSlots!!.subscribedSlots!!.add(res.subscriber)

                    }
                    AppLogger.log(
                        "array",
                        Gson()
                            .toJson(subscribeSlots!!.subscribedSlots)
                    )
                    if (selectedTime.isEmpty()) {
                        binding.llSubscribe.isSelected = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, httpCode: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    ////////////////////////////////
    /// call backs
    ///////////////////////////////

    inner class SubscribeSlotsCallback(context: Activity) :
        ApiCallback(context, false) {
        /**
         * Replaces the whole cache with the server list; an empty body keeps the previous value.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    subscribeSlots =
                        Gson().fromJson(response, SubscribeSlotRes::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, httpCode: Int) {
        }

        /**
         * The next request starts from onComplete rather than onSuccess, so it does not depend on
         * this response having parsed.
         */
        override fun onComplete() {
            fetchUpcomingAppointments()
        }
    }


    inner class UpcomingAppointmentsCallback(context: Activity) :
        ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(
                        response,
                        UpcomingAppointmentRes::class.java
                    )
                    // subscribedTimes is replaced only when the response lists at least one
                    // appointment; an empty list keeps earlier entries. Days are rebuilt and the
                    // first one selected before the view mode is applied, because that step reads
                    // the selection.
                    if (res.appointments.isNotEmpty()) {
                        subscribedTimes.clear()
                        subscribedTimes.addAll(res.appointments)
                    }

                    loadCalendarDays()
                    updateViewModeVisibility()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, httpCode: Int) {

        }

        override fun onComplete() {
            hideProgress()
        }
    }


    /**
     * Label built from the teacher's first name on each slots response; goToAppointmentDetail
     * passes it to the detail flow, and it stays empty until the first such response.
     */
    var teacherLabel="";

    inner class SlotsResponseCallback(context: Activity) :
        ApiCallback(context) {
        /**
         * Turns the day's slot data into CustomSlotsRes rows, keeps those on the selected day,
         * then either fills the slot list or shows the subscribe option when nothing is bookable.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res = Gson()
                        .fromJson(response, SlotsRes::class.java)
                    teacherLabel = getString(R.string.session_with) +" "+ res.teacherData.firstname;

                    val slotsData = res.teacherData.slotsData
                    val slots: ArrayList<CustomSlotsRes> = ArrayList()
                    // Each slot gets isBooked 1 or 0 from the server flag, and isReserved when its
                    // parsed start equals, to the millisecond, one of the user's upcoming
                    // appointment times.
                    for (i in slotsData.indices) {
                        val dateTime = AppUtils.parseServerDate(
                            slotsData[i].startDateTime,
                            "yyyy-MM-dd HH:mm:ss"
                        )
                        var isReserved = false
                        for (s in subscribedTimes) {
                            if (AppUtils.parseServerDate(
                                    s,
                                    "yyyy-MM-dd HH:mm:ss"
                                ).time == dateTime.time
                            ) {
                                isReserved = true
                                break
                            }
                        }
                        slots.add(
                            CustomSlotsRes(
                                teacherId,
                                dateTime.time,
                                false,
                                if (slotsData[i].isBooked) 1 else 0,
                                isReserved
                            )
                        )
                    }

                    // Only slots whose dayKey equals that of the selected calendar day are kept;
                    // the selected item is force-read, and selectDate sets it before each request.
                    val list = slots.filter {
                        val date = Date(it.date)
                        AppUtils.dayKey(
                            date
                        ) == AppUtils.dayKey(
                            calendarAdapter.getSelectedItem()!!.date
                        )
                    }
                        .toList()

                    // No slots at all: the placeholder reads no_slots_available and subscribing is
                    // hidden, while the list stays empty because fetchSlotsForDate cleared it.
                    if (list.isEmpty()) {
                        binding.layoutPlaceholder.tvPlaceholder.text =
                            getString(R.string.no_slots_available)
                        binding.llSubscribe.isVisible = false
                    } else {
                        AppLogger.log("final array", Gson().toJson(list))
                        // Cutoff is now plus 60 minutes with an active package, otherwise now plus
                        // 6.
                        val currentTime = Calendar.getInstance()
                        if (hasSubscription) {
                            currentTime.add(Calendar.MINUTE, 60)
                        } else {
                            currentTime.add(Calendar.MINUTE, 6)
                        }

                        // The nested loops set bookCheck only when the day has an unbooked slot
                        // and also an unbooked slot later than the cutoff, and each loop stops
                        // after its first usable item. Example without a package at 10:00:00:
                        // slots 10:00 free and 10:30 booked give a cutoff of 10:06; the later list
                        // holds only the booked 10:30, so bookCheck stays false.
                        var bookCheck = false

                        for (item in list) {

                            if (item.isBooked == 1) {
                                continue
                            }
                            val slotsAfter =
                                list.filter { it.date > currentTime.timeInMillis }
                                    .toList()
                            if (slotsAfter.isEmpty()) {
                                break
                            }
                            for (slot in slotsAfter) {
                                if (slot.isBooked == 1) {
                                    continue
                                }
                                bookCheck = true
                                // The full day list goes to the adapter, sorted by time, including
                                // booked slots and those before the cutoff.
                                slotsAdapter
                                    .setItems(
                                        list.sortedBy { it.date }
                                    )
                                binding.llSubscribe.isVisible = false
                                break
                            }
                            break
                        }
                        // Nothing bookable: the adapter stays empty, the placeholder reads
                        // all_slots_booked and the subscribe option is shown selected, meaning not
                        // subscribed; a whole-day subscription of this teacher on selectedDate
                        // deselects it.
                        if (!bookCheck) {
                            binding.layoutPlaceholder.tvPlaceholder.text =
                                getString(R.string.all_slots_booked)
                            AppLogger.log("all slots", "booked")
                            binding.llSubscribe.isVisible = true
                            binding.llSubscribe.isSelected = true
                            if (subscribeSlots != null) {
                                val arList = subscribeSlots!!.subscribedSlots!!
                                    .filter { it.teacherId == teacherId }.toList()
                                val subscribeArList =
                                    arList.filter { it.time.isNullOrEmpty() }.toList()
                                for (item in subscribeArList) {
                                    if (item.date == selectedDate) {
                                        binding.llSubscribe.isSelected = false
                                        break
                                    }
                                }
                            }
                            // One second later the intro is attempted, and it appears only if the
                            // subscribe option is still visible then.
                            handler.postDelayed(subscribeIntroRunnable, 1000)
                        }
                    }
                    // Runs on every non-empty slots response, so the gates inside
                    // showUpgradePromptIfDue are what limit the prompt.
                    showUpgradePromptIfDue()
                }
                // Placeholder visibility follows the adapter contents left by whichever branch ran
                // above.
                updateEmptyState()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, httpCode: Int) {

        }

        override fun onComplete() {
            hideProgress()
        }
    }

    ////////////////////////////////
    ///Call backs ends////////
    ///////////////////////////////

    class CurrentDayDecorator(
        private val context: Activity,
        private val currentDay: CalendarDay
    ) : DayViewDecorator {

        /**
         * One decorator is added per reserved day; each matches only its own CalendarDay and draws
         * a dot of radius 7 in the calendar_dot color.
         */
        override fun shouldDecorate(day: CalendarDay): Boolean {
            return day == currentDay
        }

        override fun decorate(view: DayViewFacade) {
            view.addSpan(
                DotSpan(
                    7f,
                    ContextCompat.getColor(context,
                        R.color.calendar_dot)
                )
            )

        }
    }

    inner class BookAppointmentCallback(context: Activity) :
        ApiCallback(context, false) {
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                   val res = Gson().fromJson(
                        response, BookAppointmentRes::class.java
                    )


                    // Listeners for the local "appointment_refresh" broadcast are told before this
                    // screen moves on to the detail flow with the id from the response.
                    LocalBroadcastManager.getInstance(this@BookAppointmentActivity)
                        .sendBroadcast(Intent("appointment_refresh"))

                    goToAppointmentDetail(res.appointmentId)
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }

        override fun onError(response: String, httpCode: Int) {
            // HTTP 307 is handed to handleRedirect; any other error shows the parsed message in a
            // dialog.
            if (httpCode == 307) {
                this@BookAppointmentActivity.handleRedirect()
            } else {
                showErrorDialog(AppUtils.getErrorMessage(this@BookAppointmentActivity, response))
            }
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    /**
     * The parameter appointmentId is the id from the booking response, while this.appointmentId is
     * the field that tells whether this was a reschedule. Times come from the slot still selected
     * in slotsAdapter.
     */
    fun goToAppointmentDetail(
        appointmentId: Int
    ) {
        val slot = slotsAdapter.getSelectedItem()
        if (slot != null) {
            val dItemDate = AppUtils.formatDate(slot.date, "EEE, dd MMM yyyy")
            val cal = Calendar.getInstance()
            cal.timeInMillis = slot.date
            val stTime = AppUtils.formatDate(cal.timeInMillis, "HH:mm")
            // End time is the start plus 25 minutes, so 14:40 gives 15:05.
            cal.add(Calendar.MINUTE, 25)
            val enTime = AppUtils.formatDate(cal.timeInMillis, "HH:mm")
            val appointmentDetailTempRes =
                AppointmentDetailTempRes(
                    appointmentId, teacherLabel, dItemDate,
                    stTime, enTime
                )

            // While need_to_show_preference_dialog is true, its default, a preferences dialog
            // comes first: the plain one when none are saved, the saved-preferences one otherwise;
            // when false the detail opens directly.
            if (AppUtils.getBooleanPreference(
                    this@BookAppointmentActivity,
                    "need_to_show_preference_dialog",
                    true
                )
            ) {
                val preferencesRes = AppUtils.getSessionPreferences(currentActivity())
                if (preferencesRes == null) {
                    showSessionPreferencesDialog(
                        hasSubscription,
                        this.appointmentId != 0,
                        appointmentDetailTempRes
                    )
                } else {
                    showSavedPreferencesDialog(
                        hasSubscription,
                        this.appointmentId != 0, appointmentDetailTempRes,
                        preferencesRes
                    )
                }
            } else {
                openAppointmentDetail(hasSubscription, this.appointmentId != 0, appointmentDetailTempRes)
            }

        }
    }

    override fun onRefresh() {
        recreate()
    }
    /**
     * Main-looper handler for the delayed subscribe intro; onDestroy removes its pending post.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Every slots response with nothing bookable posts this again; removeCallbacks(this) drops any
     * other pending copy once the intro is shown, and nothing happens if the subscribe option is
     * hidden by then.
     */
    val subscribeIntroRunnable = object : Runnable {
        override fun run() {
            if (binding.llSubscribe.visibility == View.VISIBLE) {
                handler.removeCallbacks(this)
                showSubscribeIntro()
            }
        }
    }

    fun showSubscribeIntro() {
        // Shown at most once: the flag is cleared right after showFor, whether the user taps the
        // target or dismisses it.
        if (!AppUtils.getBooleanPreference(
                this@BookAppointmentActivity,
                "need_to_show_subscribe_intro",
                true
            )
        ) {
            return
        }

        val title = getString(R.string.dialog_title)
        val description =
            getString(R.string.subscribe_intro_message)

        val target = TapTarget.forView(
            binding.llSubscribe,
            title,
            description
        )
            .outerCircleColor(R.color.primary)
            .outerCircleAlpha(0.96f)
            .targetCircleColor(R.color.white)
            .titleTextSize(20)
            .titleTextColor(R.color.white)
            .descriptionTextSize(15)
            .descriptionTextColor(R.color.white)
            .textColor(R.color.white)
            .dimColor(R.color.white)
            .drawShadow(
                true
            )
            .cancelable(true)
            .tintTarget(
                false
            )
            .transparentTarget(false)
            .targetRadius(80)
        TapTargetView.showFor(
            this,
            target,
            object : TapTargetView.Listener() {
                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)
                    // Tapping the highlighted button posts a whole-day subscription for
                    // selectedDate, the same request a subscribe tap sends when no day
                    // subscription exists.
                    bookAppointment(selectedDate)
                }
            })

        AppUtils.savePreference(
            this@BookAppointmentActivity,
            "need_to_show_subscribe_intro",
            false
        )

    }

    override fun onDestroy() {
        try {
            // Removes a pending intro post so it cannot run against this activity's views after
            // destruction.
            handler.removeCallbacks(subscribeIntroRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()

    }

}
