/*
 * Tests date-first booking on BookAppointment2Activity against the test backend. pickSlot waits
 * for the calendar strip and the proceed label and finds the first wanted weekday from item 2 on.
 * It then picks that day and a part of the day, waits until the slot list belongs to that date,
 * and taps the time. book adds an optional coach, presses proceed, and polls the backend's slot
 * endpoint until that time reads as booked. The tests cover spending a trial session, a
 * subscriber's monthly count, skipping fully booked days only once, paging a coach's reviews
 * twice, booking in a non-UTC zone, and a guest being sent to sign-up.
 */
package com.ralvenix

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import server.TeachersEndpoints
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BookAppointment2ActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // A new backend per test keeps seeded appointments from leaking between tests.
        server = TestBackend.start()
    }

    /** Books, on the first [weekday] at least two days ahead, the [slotTime] of the [part] of the day; a coach by name if given. */
    private fun book(token: String, weekday: Int, part: Int, slotTime: String, coach: String?): String {
        logIn(context, token)
        Robolectric.buildActivity(BookAppointment2Activity::class.java).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            val date = pickSlot(activity, weekday, part, slotTime)
            // With no coach name, proceed is pressed without choosing a coach, as the trial case
            // does.
            if (coach != null) {
                assertTrue(idleMainUntil { activity.coachHorizontalAdapter.itemCount > 0 })
                click(b.rvCoaches, coachRow(activity, coach))
            }
            b.btnProceed.performClick()
            val zone = TimeZone.getDefault().id
            // The slot endpoint is asked for the device zone's view. For slotTime "08:00" it polls
            // until the JSON holds the date plus " 08:00:00" followed by "isBooked":true.
            assertTrue(idleMainUntil { server.get("api/slots/date/$date/timezone/$zone", token).contains("\"$date $slotTime:00\",\"isBooked\":true") })
            return date
        }
    }

    private fun coachRow(activity: BookAppointment2Activity, coach: String) =
        (0 until activity.coachHorizontalAdapter.itemCount).first { activity.coachHorizontalAdapter.getItem(it).firstName == coach }

    /** Picks, on the first [weekday] at least two days ahead, the [slotTime] of the [part] of the day; its date. */
    private fun pickSlot(activity: BookAppointment2Activity, weekday: Int, part: Int, slotTime: String): String {
        val b = activity.binding
        assertTrue(idleMainUntil { activity.calendarAdapter.itemCount > 0 && b.btnProceed.text.isNotEmpty() })
        // The search starts at index 2, so the chosen day is at least two items ahead. The first
        // item whose DAY_OF_WEEK equals weekday wins, and first throws if none does.
        val day = (2 until activity.calendarAdapter.itemCount).first {
            Calendar.getInstance().apply { time = activity.calendarAdapter.getItem(it).date }.get(Calendar.DAY_OF_WEEK) == weekday
        }
        // the first day's times settle (an empty part of the day moves on once)
        idleMainUntil(2_000) { false }
        activity.selectCalendarDate(day)
        // The part of the day is checked after the date. The wait below then makes sure the slot
        // list shows that date and not one left from the earlier day.
        b.grpTiming.check(part)
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(activity.calendarAdapter.getItem(day).date)
        assertTrue(idleMainUntil {
            activity.slotsAdapter.itemCount > 0 &&
                SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(activity.slotsAdapter.getItem(0).date) == date
        })
        // This throws if slotTime is not offered in that part of the day, which fails the test.
        val slot = (0 until activity.slotsAdapter.itemCount).first {
            SimpleDateFormat("HH:mm", Locale.ENGLISH).format(activity.slotsAdapter.getItem(it).date) == slotTime
        }
        click(b.rvSlots, slot)
        return date
    }

    @Test
    fun aTrialUserBooksByDateAndTheTrialIsSpent() {
        book("student-token-3", Calendar.WEDNESDAY, R.id.btnMorning, "08:00", null)
        // After the trial user's booking, count_trial_sessions reads 0.
        assertTrue(server.get("api/user", "student-token-3").contains("\"count_trial_sessions\":0"))
    }

    @Test
    fun aSubscriberPicksACoachForTheTimeAndASessionIsUsed() {
        val date = book("student-token-1", Calendar.MONDAY, R.id.btnMorning, "08:00", "Anna")
        val slots = server.get("api/slots/date/$date/timezone/UTC", "student-token-1")
        // Anna's 08:00 is taken, the teachers' before her stay free
        assertTrue(slots.indexOf("\"$date 08:00:00\",\"isBooked\":true") > slots.indexOf("\"firstname\":\"Anna\""))
        // After the booking, the subscriber's remaining sessions for the month read 2.
        assertTrue(server.get("api/user", "student-token-1").contains("\"current_month_remain_sessions\":2"))
    }

    @Test
    fun withNoFreeTimeTodayOrTomorrowTheNextDayIsShownOnce() {
        val data = TeachersEndpoints.data(server)
        val today = LocalDate.now(ZoneOffset.UTC)
        // Every teacher time from the day before today (UTC) through two days ahead is filled with
        // student 3's pending bookings. Ids start at 5000 plus the list size, so each add gets a
        // new one.
        for (day in -1L..2L) for (teacher in data.teachers) for (start in teacher.times(today.plusDays(day)))
            data.appointments += TeachersEndpoints.Appointment(5000 + data.appointments.size, teacher.id, 3, start, "pending")
        logIn(context, "student-token-1")
        Robolectric.buildActivity(BookAppointment2Activity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The selection has to move on to the second calendar item by itself.
            assertTrue(idleMainUntil { activity.calendarAdapter.itemCount > 1 && activity.calendarAdapter.getSelectedItem() == activity.calendarAdapter.getItem(1) })
            // An extra wait lets any further automatic move happen before the server is stopped.
            idleMainUntil(1_000) { false }
            // no further request: with the server gone, one would show the no-network notice
            server.stop()
            idleMainUntil(1_000) { false }
            // No toast after the stop shows that no more requests were made.
            assertNull(ShadowToast.getLatestToast())
        }
    }

    @Test
    fun aCoachsReviewsPageOnAfterAnotherListOfReviewsEnded() {
        logIn(context, "student-token-1")
        Robolectric.buildActivity(BookAppointment2Activity::class.java).use { controller ->
            val activity = controller.setup().get()
            pickSlot(activity, Calendar.MONDAY, R.id.btnMorning, "08:00")
            assertTrue(idleMainUntil { activity.coachHorizontalAdapter.itemCount > 0 })
            // The reviews dialog is opened twice. The second time it must page again even though
            // the first list reached its end.
            repeat(2) {
                activity.binding.rvCoaches.layOut()
                activity.binding.rvCoaches.findViewHolderForAdapterPosition(coachRow(activity, "Anna"))!!
                    .itemView.findViewById<View>(R.id.btnReviews).performClick()
                val reviews = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvReviews)
                // The first page gives 5 reviews. Laying out the list grows it to 7, and one more
                // layout leaves reviewsEnded set.
                assertTrue(idleMainUntil { reviews.adapter!!.itemCount == 5 && !activity.reviewLoading })
                reviews.layOut()
                assertTrue(idleMainUntil { reviews.adapter!!.itemCount == 7 && !activity.reviewLoading })
                reviews.layOut()
                assertTrue(idleMainUntil { activity.reviewsEnded })
                ShadowDialog.getLatestDialog().dismiss()
            }
        }
    }

    @Test
    fun aTimeChosenInJerusalemIsBookedAtThatTimeThere() {
        val device = TimeZone.getDefault()
        val jerusalem = ZoneId.of("Asia/Jerusalem")
        TimeZone.setDefault(TimeZone.getTimeZone(jerusalem))
        // the zone the home saved from the device
        server.state.account(1).addProperty("timeZone", jerusalem.id)
        // Anna teaches at even hours UTC: 14:00 there in winter (UTC+2), 15:00 in summer
        val monday = LocalDate.now(jerusalem).plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
        // 7200 seconds is UTC+2. The time is read at noon on the target Monday, so the offset
        // matches that day.
        val time = if (jerusalem.rules.getOffset(monday.atTime(12, 0)).totalSeconds == 7200) "14:00" else "15:00"
        // finally restores the device zone, so later tests do not run in Jerusalem time.
        try {
            book("student-token-1", Calendar.MONDAY, R.id.btnAfternoon, time, "Anna")
            val start = TeachersEndpoints.data(server).appointments.last().start
            // The stored start is UTC. Shifted to Jerusalem, it must give back the chosen local
            // time.
            assertEquals(time, start.atOffset(ZoneOffset.UTC).atZoneSameInstant(jerusalem).toLocalTime().toString())
        } finally {
            TimeZone.setDefault(device)
        }
    }

    @Test
    fun aGuestChoosesATimeOfDayAndIsSentToSignUp() {
        // Without logIn the user is a guest, and a time-of-day list dialog shows at start.
        Robolectric.buildActivity(BookAppointment2Activity::class.java).use { controller ->
            val activity = controller.setup().get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // getChildAt(0) is null when the dialog list has no laid-out child, so a new View is
            // passed instead.
            dialog.listView.performItemClick(dialog.listView.getChildAt(0) ?: View(context), 0, 0)
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(SignupActivity::class.java.name, next.component?.className)
            // Choosing item 0 checks the morning button, and the sign-up intent carries
            // isFromDateSelection true.
            assertTrue(next.getBooleanExtra("isFromDateSelection", false))
            assertEquals(R.id.btnMorning, activity.binding.grpTiming.checkedButtonId)
        }
    }

    private fun click(list: RecyclerView, position: Int) {
        // Laying out, scrolling and laying out again binds the target row, so
        // findViewHolderForAdapterPosition does not return null.
        list.layOut()
        list.scrollToPosition(position)
        list.layOut()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
}
