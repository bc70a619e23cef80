/*
 * Tests the weekly auto-schedule screen against the test backend. It covers choosing a teacher in
 * the search dialog, ticking weekly time boxes up to the plan's limit, saving, editing, cancelling
 * and opening the screen from home. setUp fixes the default zone to UTC, starts the backend, logs
 * in student 1 and saves a subscribed user. Each test then seeds or clears student 1's entry in
 * the membership slots map before building the activity. Afterwards it reads the stored slots and
 * teacher appointments straight from server state to check what was saved and booked.
 */
package com.ralvenix

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.MembershipEndpoints
import server.TeachersEndpoints
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AutoScheduleActivityTest {

    private lateinit var server: BackendServer
    /**
     * These are getters, not stored values: each read goes through the lateinit server, so they
     * must only be read after setUp has run.
     */
    private val schedules get() = MembershipEndpoints.of(server).slots
    private val appointments get() = TeachersEndpoints.data(server).appointments

    @Before
    fun setUp() {
        // the server keeps weekly times in UTC and the screen compares them with local ones
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        // With a subscribed user the limit toast below reports 2 weekly times.
        saveUser(subscribed = true)
    }

    /** The weekly time [slot] of the day in row [day]. */
    private fun box(activity: AutoScheduleActivity, day: Int, slot: Int): CheckBox {
        // Scrolling and then drawing frames makes the RecyclerView bind the row. Without that,
        // findViewHolderForAdapterPosition returns null for an unbound row and the !! fails the
        // test.
        activity.binding.RvDays.scrollToPosition(day)
        drawFrames()
        val row = activity.binding.RvDays.findViewHolderForAdapterPosition(day)!!.itemView
        // Slot k is the k-th child of llSlots. The assertions pair row 1 slot 0 with monday 06:00,
        // row 2 slot 1 with tuesday 08:00 and row 3 slot 2 with wednesday 10:00.
        return row.findViewById<LinearLayout>(R.id.llSlots).getChildAt(slot) as CheckBox
    }

    private fun opensAppointments(activity: AutoScheduleActivity) {
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line can still pop it.
        assertTrue(idleMainUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(AppointmentsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTeacherAndWeeklyTimesUpToThePlanAreSetAndBooked() {
        // With no saved schedule for student 1, the screen opens the teacher picker dialog.
        schedules.remove(1)
        Robolectric.buildActivity(AutoScheduleActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            // Filtering by name puts the teacher named Anna in row 0. The checks at the end expect
            // her id, 104.
            picker.findViewById<EditText>(R.id.searchView)!!.setText("Anna")
            tapRow(picker.findViewById<RecyclerView>(R.id.rv)!!, 0)
            // Once a teacher is chosen, seven day rows appear.
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 7 })

            box(activity, 1, 0).performClick()
            box(activity, 3, 2).performClick()
            // This is a third box, over the plan's limit of two. It is left unchecked, and the
            // toast names the limit.
            box(activity, 5, 4).performClick()
            assertFalse(box(activity, 5, 4).isChecked)
            assertEquals(activity.getString(R.string.msg_slot_limit, 2), ShadowToast.getTextOfLatestToast())

            activity.binding.btnSet.performClick()
            opensAppointments(activity)
        }
        val schedule = schedules.getValue(1)
        // Both saved slots carry teacher 104. Each weekly time also produced a pending appointment
        // for student 1 with that teacher.
        assertEquals(listOf(104, 104), schedule.map { it.teacherId })
        assertEquals(listOf("monday 06:00:00", "wednesday 10:00:00"), schedule.map { "${it.dayOfWeek} ${it.time}" })
        assertEquals(2, appointments.count { it.studentId == 1 && it.teacherId == 104 && it.status == "pending" })
    }

    @Test
    fun theHomesButtonOpensItForThePlan() {
        schedules.remove(1)
        val next = Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val home = controller.setup().get()
            // The home screen's auto-schedule block must be visible before its button can be
            // clicked.
            assertTrue(idleMainUntil { home.binding.llAutoSchedule.visibility == android.view.View.VISIBLE })
            home.binding.btnAutoSchedule.performClick()
            shadowOf(home).nextStartedActivity
        }
        assertEquals(AutoScheduleActivity::class.java.name, next.component?.className)
        // Robolectric does not start the captured intent by itself, so it is replayed into a new
        // activity. The picker's search field proves the new-schedule path ran.
        Robolectric.buildActivity(AutoScheduleActivity::class.java, next).use { controller ->
            controller.setup()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.searchView) != null })
        }
    }

    private fun withSchedule() {
        // Student 1 gets one saved slot: monday 06:00 with teacher 104.
        schedules[1] = mutableListOf(MembershipEndpoints.Slot(1, "monday", "06:00:00", 104))
    }

    @Test
    fun theSavedScheduleIsShownAndEditedWithItsBookings() {
        withSchedule()
        Robolectric.buildActivity(AutoScheduleActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 7 })
            // The saved time shows checked but disabled, so it cannot be unticked while editing.
            assertTrue(box(activity, 1, 0).isChecked)
            assertFalse(box(activity, 1, 0).isEnabled)

            // The toolbar's saveSchedule item is selected before row 2 slot 1 (tuesday 08:00) is
            // ticked. The stored list then keeps monday and adds tuesday.
            activity.onOptionsItemSelected(activity.toolbarBinding().toolbar.menu.findItem(R.id.saveSchedule))
            box(activity, 2, 1).performClick()
            activity.binding.btnSet.performClick()
            opensAppointments(activity)
        }
        assertEquals(listOf("monday 06:00:00", "tuesday 08:00:00"), schedules.getValue(1).map { "${it.dayOfWeek} ${it.time}" })
    }

    @Test
    fun aScheduleWithATeacherNoLongerListedStillOpens() {
        // The test treats teacher 117 as no longer listed. The screen must still load and show
        // btnSet with its usual text.
        schedules[1] = mutableListOf(MembershipEndpoints.Slot(1, "monday", "06:00:00", 117))
        Robolectric.buildActivity(AutoScheduleActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.binding.btnSet.visibility == android.view.View.VISIBLE })
            assertEquals(activity.getString(R.string.btn_set_view_text), activity.binding.btnSet.text.toString())
        }
    }

    @Test
    fun theScheduleIsCancelledWithItsBookings() {
        withSchedule()
        // Appointment 930 falls on the next Monday after today plus three days, so at least four
        // days ahead, at 06:00 in the UTC default. That matches the saved weekly slot.
        appointments += TeachersEndpoints.Appointment(930, 104, 1, java.time.LocalDateTime.now().plusDays(3)
            .with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY)).withHour(6).withMinute(0).withSecond(0).withNano(0), "pending")
        Robolectric.buildActivity(AutoScheduleActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 7 })
            // With a saved schedule, btnSet asks for confirmation, and the positive button
            // confirms the cancel.
            activity.binding.btnSet.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(idleMainUntil { activity.isFinishing })
            assertEquals("Your auto-schedule and its sessions are cancelled.", ShadowToast.getTextOfLatestToast())
        }
        // The schedule entry is gone or empty. The matching booking is kept but its status becomes
        // "cancelled".
        assertTrue(schedules[1].isNullOrEmpty())
        assertEquals("cancelled", appointments.first { it.id == 930 }.status)
    }
}
