/*
 * Shows the user's appointments in five status tabs, each an AppointmentListFragment, inside a
 * ViewPager. One shared FilterRes holds an optional date filter: onPageSelected hands it to the
 * page that becomes visible, and the bottom-sheet calendar edits it and then refreshes the current
 * page. A toolbar badge on the filter menu item marks an active date filter. Local broadcasts
 * either close the screen or refresh the visible page. onInit reads the intent extras before
 * setupViewPager, because that method uses the starting tab and the auto-schedule flag.
 */
package com.ralvenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralvenix.databinding.ActivityAppointmentsBinding
import com.ralvenix.fragments.AppointmentListFragment
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar

class AppointmentsActivity : BaseActivity<ActivityAppointmentsBinding>() {

    companion object

    /**
     * Set from the "isFromAutoSchedule" extra; when true, an info dialog is shown once the pager
     * is set up.
     */
    private var fromAutoSchedule: Boolean = false
    lateinit var pagerAdapter: AppointmentsPagerAdapter
    /**
     * Created at the end of setupViewPager and attached to the filter menu item while a date
     * filter is set.
     */
    lateinit var badge: BadgeDrawable
    /**
     * A new bottom sheet is built each time showFilterDialog runs.
     */
    lateinit var dialog: BottomSheetDialog
    private lateinit var commonReceiver: CommonReceiver
    override val bindingInflater: (inflater: LayoutInflater) -> ActivityAppointmentsBinding =
        ActivityAppointmentsBinding::inflate
    /**
     * Set from the "type" extra; only "cancelled" changes the tab shown at start.
     */
    private var appointmentType = "pending"
    /**
     * An empty selectedDate means no date filter. showFilterDialog reassigns this field to the
     * current fragment's filter, and Reset replaces it with a fresh instance.
     */
    var filter = FilterRes()

    override fun onInit() {
        // This local IntentFilter hides the filter field only inside this method.
        val filter = IntentFilter()
        filter.addAction("finish_coach_detail_activity")
        filter.addAction("appointment_push")
        filter.addAction("appointment_refresh")
        commonReceiver = CommonReceiver()
        // Registered here and unregistered in onDestroy; CommonReceiver handles the three actions
        // added above.
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(commonReceiver, filter)
        setupToolbar(2)
        setupNavigation()
        readIntentExtras()
        setupViewPager()
    }

    private fun setupViewPager() {
        val title = getString(R.string.appointments_title)
        setToolbarTitle(title)
        val fm = supportFragmentManager
        pagerAdapter = AppointmentsPagerAdapter(fm)

        binding.viewPager.adapter = pagerAdapter
        // A limit equal to the page count (5) keeps every created page attached, so the tag
        // lookups below can find it.
        binding.viewPager.offscreenPageLimit = pagerAdapter.getCount()
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                AppLogger.log("onPageSelected", "" + position)
                val fragment =
                    supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager.toString() + ":" + position)
                if (fragment != null) {
                    fragment as AppointmentListFragment
                    fragment.setFilter(filter)
                    // The badge is detached first in both branches, so it is never attached twice
                    // to the menu item.
                    if (fragment.filter.selectedDate.isEmpty()) {
                        BadgeUtils.detachBadgeDrawable(
                            badge,
                            toolbarBinding().toolbar,
                            R.id.filter
                        )
                    } else {
                        BadgeUtils.detachBadgeDrawable(
                            badge,
                            toolbarBinding().toolbar,
                            R.id.filter
                        )
                        BadgeUtils.attachBadgeDrawable(
                            badge,
                            toolbarBinding().toolbar,
                            R.id.filter
                        )
                    }
                }
            }
        })
        if (appointmentType == "cancelled") {
            val activity = this
            // The switch to the Cancelled tab waits 500 ms after the pager is set up.
            Handler(Looper.getMainLooper()).postDelayed(
                { selectCancelledTab(activity) },
                500
            )
        }
        if (fromAutoSchedule) {
            showInfoDialog()
        }
        badge = BadgeDrawable.create(currentActivity())
    }

    private fun selectCancelledTab(activity: AppointmentsActivity) {
        // Index 3 is the page that getItem builds for "cancelled".
        activity.binding.viewPager.setCurrentItem(3)
    }

    private fun readIntentExtras() {
        try {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("isFromAutoSchedule")) {
                    fromAutoSchedule =
                        intent.getBooleanExtra("isFromAutoSchedule", false)
                }
                if (intent.extras!!.containsKey("type")) {
                    // If the "type" key holds null, this throws; the catch below logs it and the
                    // default "pending" stays.
                    appointmentType = intent.getStringExtra("type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class AppointmentsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(
            fm,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

        /**
         * The order here must match the positions in getItem; its size, 5, is the page count.
         */
        private val titles = arrayOf<String>(
            getString(R.string.pending_tab),
            getString(R.string.completed_tab),
            getString(R.string.missed_tab),
            getString(R.string.cancelled_tab), getString(R.string.all_tab)
        )

        override fun getItem(position: Int): Fragment {
            var fragment: Fragment? = null
            // Positions 0 to 4 map to the status strings "pending", "completed", "missed",
            // "cancelled" and "all"; any other position leaves the fragment null, and the !! below
            // throws.
            when (position) {
                0 -> {
                    fragment = AppointmentListFragment.newInstance("pending")
                }
                1 -> {
                    fragment = AppointmentListFragment.newInstance("completed")
                }
                2 -> {
                    fragment = AppointmentListFragment.newInstance("missed")
                }
                3 -> {
                    fragment = AppointmentListFragment.newInstance("cancelled")
                }
                4 -> {
                    fragment = AppointmentListFragment.newInstance("all")

                }
            }

            fragment!!.arguments = fragment.arguments
            return fragment
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

    }

    /**
     * The generated equals compares both fields; only selectedDate is read or written in this
     * class.
     */
    data class FilterRes(
        private var type: String = "",
        var selectedDate: String = ""
    )

    /**
     * Passes the shared filter to the visible page's fragment; if that page has not been created
     * yet, nothing happens.
     */
    fun refreshCurrentFragment() {
        val fragment =
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager.toString() + ":" + binding.viewPager.currentItem)
        if (fragment != null) {
            fragment as AppointmentListFragment
            fragment.setFilter(filter)
        }
    }

    fun showFilterDialog() {
        dialog = BottomSheetDialog(currentActivity())
        val view: View = layoutInflater.inflate(R.layout.layout_filter_dialog, null)
        val cvCalendar = view.findViewById<MaterialCalendarView>(R.id.calendarView)
        val tvReset = view.findViewById<TextView>(R.id.tvReset)
        val tvConfirm = view.findViewById<TextView>(R.id.tvConfirm)
        // Holds the pick until Confirm; it starts empty, or with the current fragment's date when
        // one is set.
        var selectedDate = ""

        val fragment =
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager.toString() + ":" + binding.viewPager.currentItem)
        if (fragment != null) {
            filter = (fragment as AppointmentListFragment).filter
            if (filter.selectedDate.isNotEmpty()) {
                cvCalendar.removeDecorators()
                val cal = Calendar.getInstance()
                cal.time = AppUtils.parseDate(filter.selectedDate, "yyyy-MM-dd")
                val date = CalendarDay.from(
                    cal[Calendar.YEAR],
                    cal[Calendar.MONTH] + 1,
                    cal[Calendar.DAY_OF_MONTH]
                )
                cvCalendar.setDateSelected(date, true)
                selectedDate = filter.selectedDate
            }
        }

        cvCalendar.state().edit().setShowWeekDays(true).commit()
        cvCalendar.setOnDateChangedListener { _, date, _ ->
            val selectedDateBefore = Calendar.getInstance()
            selectedDateBefore[Calendar.DAY_OF_MONTH] = date.day
            selectedDateBefore[Calendar.MONTH] = date.month - 1
            selectedDateBefore[Calendar.YEAR] = date.year
            // Clearing the time fields makes every pick midnight, so the stored text always ends
            // in 00:00:00.
            selectedDateBefore[Calendar.HOUR_OF_DAY] = 0
            selectedDateBefore[Calendar.MINUTE] = 0
            selectedDateBefore[Calendar.SECOND] = 0
            selectedDateBefore[Calendar.MILLISECOND] = 0
            selectedDate = AppUtils.formatDate(
                selectedDateBefore.timeInMillis,
                "yyyy-MM-dd HH:mm:ss"
            )
            AppLogger.log("date picker", selectedDate)

        }

        val activity = this
        tvConfirm.setOnClickListener {
            // Only a changed date attaches the badge, stores the date and refreshes the page; an
            // unchanged date just closes the sheet.
            if (filter.selectedDate != selectedDate) {
                BadgeUtils.attachBadgeDrawable(
                    badge,
                    activity.toolbarBinding().toolbar,
                    R.id.filter
                )

                filter.selectedDate = selectedDate
                dialog.dismiss()
                refreshCurrentFragment()
            } else {
                dialog.dismiss()
            }
        }

        tvReset.setOnClickListener {
            BadgeUtils.detachBadgeDrawable(
                badge,
                activity.toolbarBinding().toolbar,
                R.id.filter
            )
            // Reset drops any date by using a fresh, empty filter, then refreshes the visible
            // page.
            filter = FilterRes()
            dialog.dismiss()
            refreshCurrentFragment()

        }
        dialog.setContentView(view)
        dialog.setOnShowListener { dialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            // design_bottom_sheet is the Material container that holds the sheet's content; this
            // !! assumes it is present.
            val bottomSheet = d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
            val parentLayout = bottomSheet.parent as CoordinatorLayout
            val behaviour: BottomSheetBehavior<*> =
                BottomSheetBehavior.from(bottomSheet)
            // Setting the peek height to the sheet's full measured height opens it fully expanded
            // instead of partly collapsed.
            behaviour.setPeekHeight(bottomSheet.height)
            parentLayout.parent.requestLayout()
        }
        dialog.show()
    }

    /**
     * Has a single OK button, which only closes the dialog.
     */
    fun showInfoDialog() {
        val alertDialog = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.dialog_title))
            .setMessage(getString(R.string.auto_schedule_info_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->

            }
            .create()
        alertDialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.appointments_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filter) {
            // The filter item opens the sheet, and the event still goes on to super.
            showFilterDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            // Any exception here is logged so that super.onDestroy still runs.
            LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(commonReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    inner class CommonReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action == "finish_coach_detail_activity") {
                    // Closes this screen when the "finish_coach_detail_activity" broadcast
                    // arrives.
                    AppUtils.closeActivity(this@AppointmentsActivity)
                }
                if (intent.action == "appointment_push" || intent.action == "appointment_refresh") {
                    // A push or refresh broadcast reloads only the visible tab, through the shared
                    // filter.
                    this@AppointmentsActivity.refreshCurrentFragment()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
