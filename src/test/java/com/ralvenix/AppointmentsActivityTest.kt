/*
 * Tests the appointments screen, whose view pager holds one list fragment per tab, against the
 * test backend. list finds a tab's RecyclerView by the tag the pager gives each page and returns
 * null until that page exists. The first test checks the per-tab counts, the refresh broadcast and
 * that a row tap opens the detail screen. The second test checks that the calendar filter can
 * return to today after another day was picked.
 */
package com.ralvenix

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.fragments.AppointmentListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.time.LocalDate
import server.BackendServer
import server.TeachersEndpoints
import java.time.LocalDateTime
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class AppointmentsActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /**
     * The tag android:switcher:<pager id>:<position> is the name FragmentPagerAdapter gives its
     * pages, so position 0 is the first tab.
     */
    private fun list(activity: AppointmentsActivity, tab: Int): RecyclerView? =
        (activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$tab") as AppointmentListFragment?)
            ?.view?.findViewById(R.id.rvAppointments)

    @Test
    fun eachTabListsItsSessionsAndTheListRefreshesOnABooking() {
        val appointments = TeachersEndpoints.data(server).appointments
        // Tomorrow at 10:00 UTC, so the seeded session is in the future whatever hour the test
        // runs.
        val tomorrow = LocalDateTime.now(ZoneOffset.UTC).plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0)
        appointments += TeachersEndpoints.Appointment(920, 104, 1, tomorrow, "pending")
        Robolectric.buildActivity(AppointmentsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // Tab 0 lists only the new session, tabs 1 to 3 one each and tab 4 four; these counts
            // include the backend's own seeded appointments.
            assertTrue(idleMainUntil { list(activity, 0)?.adapter?.itemCount == 1 })
            for (tab in 1..3) assertTrue(idleMainUntil { list(activity, tab)?.adapter?.itemCount == 1 })
            assertTrue(idleMainUntil { list(activity, 4)?.adapter?.itemCount == 4 })

            appointments += TeachersEndpoints.Appointment(921, 104, 1, tomorrow.plusDays(1), "pending")
            // The appointment_refresh broadcast makes the list fetch again, raising tab 0 from 1
            // row to 2.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("appointment_refresh"))
            assertTrue(idleMainUntil { list(activity, 0)?.adapter?.itemCount == 2 })

            // The first row is 921, the session a day after 920, so it is listed ahead of the
            // earlier one.
            tapRow(list(activity, 0)!!, 0)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(AppointmentDetailActivity::class.java.name, started.component!!.className)
            assertEquals(921, started.getIntExtra("appointmentId", 0))
        }
    }

    @Test
    fun todayCanBeChosenAsTheFilterAfterAnotherDay() {
        Robolectric.buildActivity(AppointmentsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { list(activity, 0) != null })
            activity.showFilterDialog()
            val calendar = activity.dialog.findViewById<MaterialCalendarView>(R.id.calendarView)!!
            val today = LocalDate.now()
            // Picks another day first (the 1st, or the 2nd when today is the 1st) and then today,
            // so today is chosen after a different selection.
            for (day in listOf(if (today.dayOfMonth == 1) 2 else 1, today.dayOfMonth)) {
                // Calendar day cells are TextViews whose text starts with the day number, with any
                // extra line after a newline.
                calendar.touchables.first { it is TextView && it.text.toString().substringBefore("\n") == "$day" }.performClick()
            }
            activity.dialog.findViewById<TextView>(R.id.tvConfirm)!!.performClick()
            val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:0") as AppointmentListFragment
            // The filter keeps the chosen day as a date string with a midnight time.
            assertEquals("$today 00:00:00", fragment.filter.selectedDate)
        }
    }
}
