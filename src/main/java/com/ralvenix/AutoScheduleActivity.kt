/*
 * Lets the user pick a teacher and a set of weekly recurring class slots, then create, edit or
 * cancel that recurring schedule on the server. Startup is a chain of requests: loadTeachers, then
 * fetchAutoSchedule, then, if a schedule exists, selectTeacher for its teacher, whose availability
 * response rebuilds the adapter's day groups with saved slots preselected. applyAvailability
 * stores a JSON snapshot of the list it hands to the adapter, and hasChanges compares that
 * snapshot with the adapter's current list to detect edits. viewOnly and isEditing together decide
 * what btnSet and the menu item do. Every successful save opens the appointments screen, and every
 * successful cancel closes this one.
 */
package com.ralvenix

import adapters.AutoScheduleAdapter
import adapters.TeacherListAdapter
import com.ralvenix.databinding.ActivityAutoScheduleBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvenix.objects.AutoRes
import com.ralvenix.objects.AutoScheduleRes
import com.ralvenix.objects.AvailabilityRes
import com.ralvenix.objects.Res
import com.ralvenix.objects.TeacherRes
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class AutoScheduleActivity : BaseActivity<ActivityAutoScheduleBinding>() {
    lateinit var mAdapter: AutoScheduleAdapter
    lateinit var userRes: UserRes
    /**
     * Last auto schedule read from the server; while it is null, applyAvailability preselects no
     * slots.
     */
    var autoRes: AutoRes? = null
    /**
     * True from tapping the save menu item until edit mode is left by the menu or by btnSet;
     * btnSet and applyAvailability branch on it.
     */
    private var isEditing = false
    /**
     * Zero means no teacher is chosen yet, and btnSet refuses to submit in that state.
     */
    private var selectedTeacherId = 0
    /**
     * Passed to confirmSchedule and carried by SubmitCallback to pick the request sent after
     * confirmation succeeds.
     */
    val modeCancel = 1
    private val modeReschedule = 2
    private val bindingFactory: (LayoutInflater) -> ActivityAutoScheduleBinding = ActivityAutoScheduleBinding::inflate
    val teachers: ArrayList<TeacherRes.Teacher> = ArrayList<TeacherRes.Teacher>()
    /**
     * Starts true and becomes false only when the fetched schedule has at least one entry; false
     * adds the menu item, locks the controls and makes saveSchedule send PUT instead of POST.
     */
    var viewOnly: Boolean = true
    /**
     * Raw slots of the selected teacher; saveSchedule matches selected adapter rows to these by id
     * and sends the raw day and time strings.
     */
    private val availabilitySlots = ArrayList<AvailabilityRes.TeacherSlot>()
    private val weeklyGroups = arrayListOf<AutoScheduleRes>()
    /**
     * Set by applyAvailability from the same list given to the adapter, so it reflects the state
     * before any user edits.
     */
    private var savedJson = ""

    override val bindingInflater = bindingFactory

    override fun onInit() {
        setupToolbar(3)
        setupViews()
    }

    private fun setupViews() {
        setToolbarTitle(getString(R.string.auto_schedule_title))
        footerBinding().llInvite.visibility = View.GONE

        userRes = AppUtils.getSavedUser(currentActivity())!!
        binding.autoComplete.setOnClickListener {
            showTeacherPicker()
        }
        binding.spinner.setEndIconOnClickListener {
            showTeacherPicker()
        }
        // The button does three jobs: with viewOnly true it validates and posts a new schedule;
        // while editing it validates and then either leaves edit mode or saves; otherwise it opens
        // the cancel prompt for the existing schedule.
        binding.btnSet.setOnClickListener {
            if (isEditing || viewOnly) {
                val count = mAdapter.selectedCount()
                if (selectedTeacherId == 0) {
                    AppUtils.showToast(this, getString(R.string.msg_no_teacher_selected))
                } else if (count < 1) {
                    AppUtils.showToast(this, getString(R.string.msg_no_slot_selected))
                } else {
                    if (isEditing) {
                        AppLogger.log("hasChange", "${hasChanges()}")
                        if (hasChanges()) {
                            // With the request toggle on, a confirmation request goes first and
                            // SubmitCallback then calls saveSchedule(true).
                            if (binding.tvRequest.isSelected) {
                                confirmSchedule(modeReschedule)
                            } else {
                                saveSchedule(true)
                            }
                        } else {
                            // Nothing differs from the snapshot, so edit mode is left without
                            // sending any request.
                            isEditing = false
                            binding.llCancelBookedClasses.visibility = View.GONE
                            setEditable(false)
                            binding.btnSet.text = getString(R.string.btn_set_view_text)
                            invalidateOptionsMenu()
                        }
                    } else {
                        saveSchedule()
                    }
                }
            } else {
                // Reached only for an existing schedule outside edit mode.
                showReschedulePrompt()
            }
        }
        // tvRequest behaves like a checkbox through its selected state; it starts selected below
        // and saveSchedule reads it.
        binding.tvRequest.setOnClickListener {
            binding.tvRequest.isSelected = !binding.tvRequest.isSelected
        }
        binding.tvRequest.isSelected = true
        // Without a plan type the activity closes before the adapter is created or any request is
        // made.
        if (userRes.planType.isNullOrEmpty()) {
            finish()
            return
        }
        // The plan number is the second underscore-separated part, so a value like "a_4" gives 4;
        // a value without an underscore or with a non-numeric second part throws here.
        val planId = userRes.planType!!.split('_')[1].toInt()
        mAdapter = AutoScheduleAdapter(currentActivity(), planId)
        binding.RvDays.adapter = mAdapter

        // With no network only the message is shown; nothing in this screen retries loading later.
        if (!AppUtils.isNetworkAvailable(currentActivity())) {
            showNoInternet(isErrorMessage = true, isInfoMessage = true)
        } else {
            loadTeachers()
        }
    }

    /**
     * Positive button: with the checkbox ticked the confirmation request runs first and cancels on
     * success; unticked, the booked classes are cancelled straight away. No other button is set,
     * so dismissing does nothing.
     */
    fun showReschedulePrompt() {
        val view = LayoutInflater.from(currentActivity()).inflate(R.layout.layout_reschedule_request, null, false)
        val cbRequest = view.findViewById<CheckBox>(R.id.cbRequest)
        val dialog: AlertDialog = MaterialAlertDialogBuilder(currentActivity())
            .setView(view)
            .setPositiveButton(getString(R.string.dialog_positive_text)) { _, _ ->
                if (cbRequest.isChecked) {
                    confirmSchedule(modeCancel)
                } else cancelBookedClasses()
            }
            .create()
        dialog.show()
    }

    /**
     * Parses the snapshot back into a list and compares it with the adapter's current list, so the
     * result depends on how AutoScheduleRes and its responses implement equality.
     */
    fun hasChanges(): Boolean {
        val finalList: ArrayList<AutoScheduleRes> = Gson().fromJson(savedJson, object : TypeToken<java.util.ArrayList<AutoScheduleRes?>?>() {}.type)
        return !(finalList == mAdapter.scheduleList())
    }

    /**
     * Locks or unlocks the teacher picker controls together with the slot list.
     */
    fun setEditable(editable: Boolean) {
        binding.spinner.isEnabled = editable
        binding.autoComplete.isEnabled = editable
        mAdapter.setEditable(editable)
    }

    /**
     * A new dialog and adapter are built on every call; selecting a teacher in it starts a fresh
     * availability request.
     */
    private fun showTeacherPicker() {
        val view = LayoutInflater.from(currentActivity()).inflate(R.layout.layout_teacher_picker, null, false)
        val rv = view.findViewById<RecyclerView>(R.id.rv)
        val searchView = view.findViewById<EditText>(R.id.searchView)
        val ivClose = view.findViewById<ImageView>(R.id.ivClose)
        val teacherPickAdapter = TeacherListAdapter(currentActivity())
        rv.adapter = teacherPickAdapter
        // Flags are reset on the shared teacher objects so only the current teacher shows as
        // selected.
        for (i in teachers.indices) {
            teachers[i].isSelected = selectedTeacherId == teachers[i].id
        }
        // Users without an age group only see teachers for children, plus the current teacher
        if (userRes.user.userDetails.ageGroup == "") {
            val childTeachers = ArrayList<TeacherRes.Teacher>()
            for (teacher in teachers) {
                if (teacher.isTeacherForChildren || teacher.id == selectedTeacherId) {
                    childTeachers.add(teacher)
                }
            }
            teacherPickAdapter.setTeachers(childTeachers)
        } else {
            teacherPickAdapter.setTeachers(teachers)
        }

        // Each text change re-filters the picker list with the whole current query.
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                teacherPickAdapter.filter(editable.toString())
            }
        })
        // Not cancelable, so only the close icon or a pick dismisses it.
        val dialog: AlertDialog = MaterialAlertDialogBuilder(currentActivity()).setCancelable(false).create()
        ivClose.setOnClickListener { dialog.dismiss() }
        teacherPickAdapter.setOnTeacherPickListener(object : TeacherPickListener {
            override fun onSelected(selectedIds: ArrayList<String?>?, more: Any?) {
                // The first selected id string is parsed to Int and the extra value's text is used
                // as the name.
                selectTeacher(selectedIds?.get(0).toString().toInt(), more.toString())
                dialog.dismiss()
            }

        })
        dialog.setView(view)
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Updates the id and label at once, before the availability response arrives;
     * AvailabilityCallback then rebuilds the slot list and hides the progress indicator.
     */
    private fun selectTeacher(id: Int, name: String) {
        try {
            showProgress()
            selectedTeacherId = id
            binding.autoComplete.setText("${getString(R.string.teacher_label)} $name")
            val request = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.teacherAvailability(id))
            ApiClient.get(currentActivity(), request.toString()).enqueue(AvailabilityCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The edit item appears only for an existing schedule; invalidateOptionsMenu after viewOnly
     * changes reruns this.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!viewOnly) {
            menuInflater.inflate(R.menu.item_save, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Tapping the save item outside edit mode enters it. Any other item, or the save item while
     * editing, leaves edit mode, and if edits were made the schedule is fetched again, which
     * reselects the teacher and rebuilds the list, discarding the local edits.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.saveSchedule && !isEditing) {
            binding.tvConfirm.text = getString(R.string.confirm_edit_text)
            binding.llCancelBookedClasses.visibility = View.VISIBLE
            isEditing = true
            binding.btnSet.text = getString(R.string.btn_set_edit_text)
            item.title = getString(R.string.menu_title_editing)
            setEditable(true)
        } else {
            binding.llCancelBookedClasses.visibility = View.GONE
            isEditing = false
            binding.btnSet.text = getString(R.string.btn_set_view_text)
            item.title = getString(R.string.menu_title_view)
            setEditable(false)
            if (hasChanges()) fetchAutoSchedule()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadTeachers() {
        try {
            showProgress()
            val request = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.teachers())
            // Asks for the whole teacher list in one response so names can be looked up when the
            // schedule arrives.
            request.addQueryParameter("paginate", "false")
            ApiClient.get(currentActivity(), request.toString()).enqueue(TeachersCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Errors are ignored here; an empty body leaves the teacher list unchanged and stops the
     * startup chain.
     */
    inner class TeachersCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
            try {
                hideProgress()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(response: String, responseCode: Int) {
        }

        override fun onSuccess(res: String) {
            try {
                if (res.length > 0) {
                    val teacherRes: TeacherRes = Gson().fromJson(res, TeacherRes::class.java)
                    teachers.addAll(teacherRes.data)
                    // The schedule is fetched only after teachers are stored, so its teacher's
                    // name can be found.
                    fetchAutoSchedule()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    // mode is modeCancel or modeReschedule and decides the follow-up request
    inner class SubmitCallback(context: Activity, private var mode: Int) : ApiCallback(context) {
        override fun onComplete() {
            hideProgress()
        }

        override fun onError(response: String, responseCode: Int) {
        }

        /**
         * Any non-empty body counts as confirmed; the body itself is not read.
         */
        override fun onSuccess(res: String) {
            try {
                if (res.length > 0) {
                    if (mode == modeCancel) {
                        cancelBookedClasses()
                    } else {
                        saveSchedule(true)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Posts an empty JSON object to the confirmation endpoint; the follow-up depends on mode and
     * runs only on success.
     */
    private fun confirmSchedule(mode: Int) {
        try {
            showProgress()
            val json = JSONObject()
            val request = RequestBuilder.build(currentActivity(), json)
            ApiClient.post(currentActivity(), request, ApiEndpoints.scheduleConfirmation()).enqueue(SubmitCallback(currentActivity(), mode))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * On success shows the server's message and closes this screen; errors are ignored.
     */
    inner class CancelBookingCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
            hideProgress()
        }

        override fun onError(response: String, responseCode: Int) {
        }

        override fun onSuccess(res: String) {
            try {
                if (res.length > 0) {
                    val cancelRes: Res = Gson().fromJson(res,Res::class.java)
                    AppUtils.showToast(this@AutoScheduleActivity, cancelRes.message);
                    AppUtils.closeActivity(this@AutoScheduleActivity)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Sends DELETE to the same endpoint used for fetching and saving the schedule.
     */
    private fun cancelBookedClasses() {
        try {
            showProgress()
            val request = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.autoSchedule())
            ApiClient.delete(currentActivity(), request.toString()).enqueue(CancelBookingCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun fetchAutoSchedule() {
        try {
            showProgress()
            val request = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.autoSchedule())
            ApiClient.get(currentActivity(), request.toString()).enqueue(AutoScheduleCallback(currentActivity()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * A failed fetch is handled as "no schedule yet": the picker opens and the controls are shown.
     */
    inner class AutoScheduleCallback(context: Activity) : ApiCallback(context, false) {
        override fun onComplete() {
            try {
                hideProgress()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(response: String, responseCode: Int) {
            showTeacherPicker()
            binding.btnSet.visibility = View.VISIBLE
            binding.spinner.visibility = View.VISIBLE
        }

        override fun onSuccess(res: String) {
            try {
                if (res.length > 0) {
                    autoRes = Gson().fromJson<AutoRes>(res, AutoRes::class.java)
                    // A non-empty list means a schedule exists; its first entry gives the teacher,
                    // and the name is empty if that teacher is not in the loaded list.
                    if (autoRes!!.autoScheduleData.isNotEmpty()) {
                        viewOnly = false
                        selectTeacher(
                            autoRes!!.autoScheduleData[0]!!.teacherId, teachers.firstOrNull { it.id == autoRes!!.autoScheduleData[0]!!.teacherId }?.firstname.orEmpty()
                        )
                        binding.btnSet.text = getString(R.string.btn_set_view_text)
                        invalidateOptionsMenu()
                    } else {
                        showTeacherPicker()
                    }
                    binding.btnSet.visibility = View.VISIBLE
                    binding.spinner.visibility = View.VISIBLE
                    // For a pending plan change that is not an upgrade, the adapter limit comes
                    // from the new plan type, parsed like planId, so "a_2" gives 2.
                    if (autoRes!!.changeRequest != null) {
                        if (autoRes!!.changeRequest!!.planChange.changeType != "upgrade") {
                            mAdapter.setPlanLimit(autoRes!!.changeRequest?.newPlan!!.type.split('_')[1].toInt())
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * An error clears the adapter, so a failed availability request leaves no stale slots from the
     * previous teacher.
     */
    inner class AvailabilityCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
            try {
                hideProgress()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(response: String, responseCode: Int) {
            mAdapter.clearData()
        }

        override fun onSuccess(res: String) {
            try {
                if (res.length > 0) {
                    val availabilityRes = Gson().fromJson<AvailabilityRes>(res, AvailabilityRes::class.java)
                    applyAvailability(availabilityRes)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Turns a teacher's raw slots into seven weekday groups for the adapter, marks slots already
     * in the saved schedule, and stores the comparison snapshot.
     */
    fun applyAvailability(availabilityRes: AvailabilityRes) {
        availabilitySlots.clear()
        availabilitySlots.addAll(availabilityRes.teacherSlots)
        var responses = ArrayList<AutoScheduleRes.Response>()
        for (i in availabilityRes.teacherSlots.indices) {
            // The calendar keeps the current date's week and milliseconds; only day of week, hour,
            // minute and second are replaced from the slot, e.g. "14:30" gives hour 14, minute 30.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.set(Calendar.DAY_OF_WEEK, AppUtils.dayOfWeekFromName(availabilityRes.teacherSlots[i].dayOfWeek))
            cal.set(Calendar.HOUR_OF_DAY, availabilityRes.teacherSlots[i].time.split(":")[0].toInt())
            cal.set(Calendar.MINUTE, availabilityRes.teacherSlots[i].time.split(":")[1].toInt())
            cal.set(Calendar.SECOND, 0)
            // A slot is preselected when it already belongs to the saved auto schedule
            var isSelected = autoRes?.autoScheduleData?.any {
                it?.dayOfWeek == AppUtils.formatDate(cal.timeInMillis, "EEEE").lowercase(Locale.ROOT) &&
                        it?.time == AppUtils.formatDate(cal.timeInMillis, "HH:mm:ss") &&
                        it?.teacherId == availabilityRes.teacherSlots[i].teacherId
            } == true
            // Booked becomes 1 when the slot has a student id and 0 otherwise; isSelected fills
            // both of the last two fields.
            responses.add(
                AutoScheduleRes.Response(
                    availabilityRes.teacherSlots[i].id,
                    availabilityRes.teacherSlots[i].teacherId,
                    availabilityRes.teacherSlots[i].availabilityId,
                    AppUtils.convertDateFormat(AppUtils.formatDate(cal.timeInMillis, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss", "EEEE").lowercase(Locale.ROOT),
                    AppUtils.convertDateFormat(AppUtils.formatDate(cal.timeInMillis, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss", "HH:mm:ss"),
                    if (availabilityRes.teacherSlots[i].studentId != null) 1 else 0,
                    availabilityRes.teacherSlots[i].disable,
                    isSelected,
                    isSelected
                )
            )
        }
        // Groups are indexed 1 for Sunday through 7 for Saturday; slots whose day text matches
        // none of the seven lowercase names are dropped.
        weeklyGroups.clear()
        // Time strings sort correctly as text because they are zero-padded, e.g. "09:00:00" before
        // "14:30:00".
        var daySlots = responses.filter { it.dayOfWeek == "sunday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                1,
                "",
                daySlots
            )
        )
        daySlots = responses.filter { it.dayOfWeek == "monday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                2,
                "",
                daySlots
            )
        )
        daySlots = responses.filter { it.dayOfWeek == "tuesday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                3,
                "",
                daySlots
            )
        )
        daySlots = responses.filter { it.dayOfWeek == "wednesday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                4,
                "",
                daySlots
            )
        )
        daySlots = responses.filter { it.dayOfWeek == "thursday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                5,
                "",
                daySlots
            )
        )
        daySlots = responses.filter { it.dayOfWeek == "friday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                6,
                "",
                daySlots
            )
        )
        daySlots = responses.filter { it.dayOfWeek == "saturday" }
            .sortedBy { it.time }
        weeklyGroups.add(
            AutoScheduleRes(
                7,
                "",
                daySlots
            )
        )
        // Days without slots are removed, and sorting by index keeps the Sunday-first order.
        var finalList = weeklyGroups.filter { !it.response.isEmpty() }
            .sortedBy { it.index }
        savedJson = Gson().toJson(finalList)
        mAdapter.setList(finalList)
        AppLogger.log("final", savedJson)
        // One-time hint: the first time there are items, the list smooth-scrolls to the last day,
        // snapped to the top, and the flag is cleared; with no items the flag stays set for a
        // later call.
        if (AppUtils.getBooleanPreference(this, "need_to_show_scroll", true)) {
            if (mAdapter.itemCount != 0) {
                val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(binding.RvDays.context) {
                    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
                }
                smoothScroller.targetPosition = mAdapter.itemCount - 1
                binding.RvDays.layoutManager!!.startSmoothScroll(smoothScroller)
                AppUtils.savePreference(this, "need_to_show_scroll", false)
            }
        }
        // An existing schedule outside edit mode is locked again after each rebuild, since setList
        // may reset the adapter's state.
        if (!isEditing && !viewOnly) {
            setEditable(false)
        }
    }

    /**
     * Collects each raw availability slot whose id matches a selected adapter row and sends its
     * original day and time strings; the order follows availabilitySlots, not the adapter.
     */
    fun saveSchedule(withReschedule: Boolean = false) {
        try {
            showProgress()
            var schedulesList = mAdapter.scheduleList()
            val timeArray = JSONArray()
            for (availabilitySlot in availabilitySlots) {
                for (res in schedulesList) {
                    for (response in res.response) {
                        if (availabilitySlot.id == response.id && response.isSelected) {
                            val timeDetail = JSONObject()
                            timeDetail.put("day", availabilitySlot.dayOfWeek)
                            timeDetail.put("time", availabilitySlot.time)
                            timeArray.put(timeDetail)
                        }
                    }
                }
            }

            val json = JSONObject()
            json.put("timeDetails", timeArray)
            json.put("teacherId", selectedTeacherId)
            // withReschedule reflects tvRequest only when the caller passes true; a new schedule
            // from btnSet always sends false.
            if (withReschedule) {
                json.put("withReschedule", binding.tvRequest.isSelected)
            } else json.put("withReschedule", false)
            AppLogger.log("schedule", json.toString())
            val request = RequestBuilder.build(currentActivity(), json)
            // A new schedule is created with POST; an existing one is replaced with PUT.
            if (viewOnly) {
                ApiClient.post(currentActivity(), request, ApiEndpoints.autoSchedule()).enqueue(AppointmentsNavCallback(currentActivity()))
            } else {
                ApiClient.put(currentActivity(), request, ApiEndpoints.autoSchedule()).enqueue(AppointmentsNavCallback(currentActivity()))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * On success opens the appointments screen with a flag telling it the user came from here,
     * then closes this screen; errors are ignored.
     */
    inner class AppointmentsNavCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
            hideProgress()
        }

        override fun onError(response: String, responseCode: Int) {
        }

        override fun onSuccess(res: String) {
            try {
                if (res.length > 0) {
                    val intent = Intent(this@AutoScheduleActivity, AppointmentsActivity::class.java)
                    intent.putExtra("isFromAutoSchedule", true)
                    AppUtils.launchActivity(this@AutoScheduleActivity, intent)
                    AppUtils.closeActivity(this@AutoScheduleActivity)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
