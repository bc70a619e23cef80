/*
 * Tests the per-teacher booking screen for teacher 104, and declares the shared helpers tapRow,
 * latestDialog and utc. utc turns slot epoch millis into UTC LocalDateTime values that can be
 * compared with server appointments. openTomorrow waits for the first load, clears teacherLabel
 * and taps calendar item 1. It takes teacherLabel filling again as the sign that those times have
 * loaded. Tests then act on the slot list and read appointments and watch subscriptions from
 * server state: booking, refusing a taken time, moving a session, watching one time or a whole
 * day, and picking a day on the month calendar.
 */
package com.ralvenix

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.utils.AppUtils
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
import server.BackendServer
import server.BookingEndpoints
import server.TeachersEndpoints
import java.time.LocalDateTime
import java.time.ZoneOffset

/** Taps the row at [position] of [list], once it is drawn. */
fun tapRow(list: RecyclerView, position: Int) {
    // Drawing frames first gives the row a view holder. If it is still unbound, the !! fails the
    // test.
    drawFrames()
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Only whole seconds are kept: 1500 ms becomes one second past the epoch, with nanos at 0.
 */
fun utc(millis: Long): LocalDateTime = LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC)

@RunWith(RobolectricTestRunner::class)
class BookAppointmentActivityTest {

    private lateinit var server: BackendServer
    // This is a getter over the lateinit server, read fresh each time and valid only after setUp.
    private val appointments get() = TeachersEndpoints.data(server).appointments

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /** The booking screen for teacher 104, on tomorrow's times. */
    private fun openTomorrow(appointmentId: Int = 0, check: (BookAppointmentActivity) -> Unit) {
        val intent = Intent(RuntimeEnvironment.getApplication(), BookAppointmentActivity::class.java)
            .putExtra("teacherId", 104).putExtra("appointmentId", appointmentId)
        Robolectric.buildActivity(BookAppointmentActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.calendarAdapter.itemCount > 0 && activity.teacherLabel.isNotEmpty() })
            // Clearing the label makes the next wait catch a new load, not the one that just
            // finished.
            activity.teacherLabel = ""
            tapRow(activity.binding.mRecyclerViewCalendar, 1)
            assertTrue(idleMainUntil { activity.teacherLabel.isNotEmpty() })
            check(activity)
        }
    }

    private fun firstSlotStart(activity: BookAppointmentActivity) = utc(activity.slotsAdapter.getItem(0).date)

    @Test
    fun aFreeTimeIsBookedThenShowsAsYoursAndTheDetailOpens() {
        var start: LocalDateTime? = null
        openTomorrow { activity ->
            start = firstSlotStart(activity)
            tapRow(activity.binding.mRecyclerViewSlots, 0)
            activity.binding.btnBookAppointment.performClick()
            assertTrue(idleMainUntil { appointments.any { it.studentId == 1 && it.start == start } })
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            // The positive button of the success dialog opens the booking's detail screen and
            // finishes this one.
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(idleMainUntil { shadowOf(activity).peekNextStartedActivity() != null })
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(AppointmentDetailActivity::class.java.name, started.component!!.className)
            val booked = appointments.first { it.studentId == 1 && it.start == start }
            assertEquals("pending", booked.status)
            assertEquals(booked.id, started.getIntExtra("appointmentId", 0))
            assertTrue(activity.isFinishing)
        }
        // On reopening, the booked time reports isBooked 1 and isBookedByMe true for student 1.
        openTomorrow { activity ->
            val slot = activity.slotsAdapter.getItem(0)
            assertEquals(start, utc(slot.date))
            assertEquals(1, slot.isBooked)
            assertTrue(slot.isBookedByMe)
        }
    }

    @Test
    fun theDialogAfterABookingListsTheSavedPreferences() {
        // The saved preferences JSON supplies expectations and teacher_sex_preference. The dialog
        // ends by listing them joined by ", ".
        AppUtils.savePreference(RuntimeEnvironment.getApplication(), "session_preferences",
            """{"data":{"expectations":["Let lessons view my rate"],"teacher_sex_preference":"Female","student_id":1},"message":"Session preferences."}""")
        openTomorrow { activity ->
            tapRow(activity.binding.mRecyclerViewSlots, 0)
            activity.binding.btnBookAppointment.performClick()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertTrue(message, message.endsWith("Your session preferences: Let lessons view my rate, Female"))
        }
    }

    @Test
    fun aTimeTakenMeanwhileIsRefused() {
        openTomorrow { activity ->
            val start = firstSlotStart(activity)
            // Student 99 takes the time after the list has loaded, so the screen still offers it.
            // The refusal message shows, and no booking for student 1 is made.
            appointments += TeachersEndpoints.Appointment(900, 104, 99, start, "pending")
            tapRow(activity.binding.mRecyclerViewSlots, 0)
            activity.binding.btnBookAppointment.performClick()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertEquals("This time is already booked.", message)
            assertTrue(appointments.none { it.studentId == 1 && it.start == start })
        }
    }

    @Test
    fun aSessionIsMovedToTheChosenTime() {
        val tomorrow = LocalDateTime.now(ZoneOffset.UTC).plusDays(1).withHour(20).withMinute(0).withSecond(0).withNano(0)
        // Appointment 901 starts three days ahead at 20:00 UTC. Booking with its id changes its
        // start to the tapped time instead of adding a booking.
        appointments += TeachersEndpoints.Appointment(901, 104, 1, tomorrow.plusDays(2), "pending")
        openTomorrow(appointmentId = 901) { activity ->
            val start = firstSlotStart(activity)
            tapRow(activity.binding.mRecyclerViewSlots, 0)
            activity.binding.btnBookAppointment.performClick()
            assertTrue(idleMainUntil { appointments.first { it.id == 901 }.start == start })
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        }
    }

    @Test
    fun aTakenTimeCanBeWatchedForAFreeing() {
        openTomorrow { activity ->
            appointments += TeachersEndpoints.Appointment(902, 104, 99, firstSlotStart(activity), "pending")
        }
        openTomorrow { activity ->
            assertEquals(1, activity.slotsAdapter.getItem(0).isBooked)
            tapRow(activity.binding.mRecyclerViewSlots, 0)
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val subscriptions = BookingEndpoints.state(server).subscriptions
            assertTrue(idleMainUntil { subscriptions.size == 1 })
            val start = firstSlotStart(activity)
            // The subscription keeps seconds: a first slot at 08:00 gives toLocalTime "08:00", and
            // the expected value is "08:00:00".
            assertEquals(start.toLocalTime().toString() + ":00", subscriptions[0].time)
            assertEquals(104, subscriptions[0].teacherId)
        }
    }

    @Test
    fun aFullyTakenDayCanBeWatchedAsAWhole() {
        var day = ""
        openTomorrow { activity ->
            for (i in 0 until activity.slotsAdapter.itemCount) {
                // Every offered time of the day is filled with student 99's bookings, with ids 940
                // plus the slot index.
                appointments += TeachersEndpoints.Appointment(940 + i, 104, 99, utc(activity.slotsAdapter.getItem(i).date), "pending")
            }
            day = activity.selectedDate
        }
        openTomorrow { activity ->
            assertTrue(idleMainUntil { activity.binding.llSubscribe.visibility == android.view.View.VISIBLE })
            assertTrue(activity.binding.llSubscribe.isSelected)
            drawFrames()
            // After drawing, need_to_show_subscribe_intro has been set to false.
            assertFalse(AppUtils.getBooleanPreference(activity, "need_to_show_subscribe_intro", true))
            activity.binding.llSubscribe.performClick()
            val subscriptions = BookingEndpoints.state(server).subscriptions
            assertTrue(idleMainUntil { subscriptions.size == 1 })
            assertEquals(day, subscriptions[0].date)
            // An empty time with the captured date means the whole day is watched. The row's
            // selection clears once the subscription is made.
            assertEquals("", subscriptions[0].time)
            assertTrue(idleMainUntil { !activity.binding.llSubscribe.isSelected })
        }
    }

    @Test
    fun aDayPickedOnTheMonthCalendarLoadsItsTimes() {
        openTomorrow { activity ->
            activity.binding.btnCalendarView.performClick()
            val dayAfter = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 2) }
            // When two days ahead falls on the 1st, the "›" cell is tapped first so that day's
            // cell can be found.
            if (dayAfter.get(java.util.Calendar.DAY_OF_MONTH) == 1) {
                calendarCells(activity.binding.calendarView).first { it.text == "›" }.performClick()
            }
            activity.teacherLabel = ""
            calendarCells(activity.binding.calendarView)
                .first { it.text.toString().substringBefore('\n') == dayAfter.get(java.util.Calendar.DAY_OF_MONTH).toString() }
                .performClick()
            assertTrue(idleMainUntil { activity.teacherLabel.isNotEmpty() })
            val picked = java.util.Calendar.getInstance().apply { time = activity.calendarAdapter.getSelectedItem()!!.date }
            // Comparing DAY_OF_YEAR shows the strip's selection moved to the day picked on the
            // month view.
            assertEquals(dayAfter.get(java.util.Calendar.DAY_OF_YEAR), picked.get(java.util.Calendar.DAY_OF_YEAR))
        }
    }

    // Walks the view tree depth-first and collects every TextView, which gives the month
    // calendar's cells in layout order.
    private fun calendarCells(view: android.view.View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { calendarCells(view.getChildAt(it)) }
        else -> emptyList()
    }
}
