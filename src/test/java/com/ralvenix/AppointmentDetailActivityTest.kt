/*
 * Tests the appointment detail screen against appointments seeded straight into the test backend's
 * teacher data. open builds the screen for one id, runs the checks while the screen is alive and
 * closes it afterward. The data property reads the live store, so a test can seed it and later
 * read back what the screen wrote. The tests cover when join turns on relative to the start time,
 * the reschedule hand-off and rating a finished session.
 */
package com.ralvenix

import android.content.Intent
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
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
import server.TeachersEndpoints
import java.time.LocalDateTime
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class AppointmentDetailActivityTest {

    private lateinit var server: BackendServer
    /**
     * A getter, not a stored value, so it always reads the store of the server started in setUp.
     */
    private val data get() = TeachersEndpoints.data(server)

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /**
     * The activity runs through its whole start sequence and is closed by use once check returns,
     * so each call gets a fresh screen.
     */
    private fun open(appointmentId: Int, check: (AppointmentDetailActivity) -> Unit) {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppointmentDetailActivity::class.java)
            .putExtra("appointmentId", appointmentId)
        Robolectric.buildActivity(AppointmentDetailActivity::class.java, intent).use { check(it.setup().get()) }
    }

    @Test
    fun aComingSessionShowsAndJoinOpensFromFiveMinutesBefore() {
        // Times are taken from UTC now, so the offsets below are relative to the moment the test
        // runs.
        val now = LocalDateTime.now(ZoneOffset.UTC).withNano(0)
        // Three sessions with teacher 104: one starts in 3 minutes, one in 3 hours and one started
        // 3 minutes ago.
        data.appointments += TeachersEndpoints.Appointment(910, 104, 1, now.plusMinutes(3), "pending")
        data.appointments += TeachersEndpoints.Appointment(911, 104, 1, now.plusHours(3), "pending")
        data.appointments += TeachersEndpoints.Appointment(912, 104, 1, now.minusMinutes(3), "pending")
        open(910) { activity ->
            assertTrue(idleMainUntil { activity.binding.tvTeacherName.text.toString() == "Anna" })
            assertEquals("pending", activity.binding.tvStatus.text.toString())
            // Three minutes ahead falls inside the five-minute window, so join turns on.
            assertTrue(idleMainUntil { activity.binding.joinButton.isEnabled })
        }
        // A session that began 3 minutes ago still allows joining.
        open(912) { activity -> assertTrue(idleMainUntil { activity.binding.joinButton.isEnabled }) }
        open(911) { activity ->
            assertTrue(idleMainUntil { activity.binding.tvTeacherName.text.toString() == "Anna" })
            // The condition never holds, so the main looper runs for the full wait, and a late
            // enable would show up in the assertion below.
            idleMainUntil(300) { false }
            assertFalse(activity.binding.joinButton.isEnabled)
            activity.binding.btnReschedule.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(BookAppointmentActivity::class.java.name, started.component!!.className)
            // Reschedule opens booking with both the teacher id and this appointment's id.
            assertEquals(104, started.getIntExtra("teacherId", 0))
            assertEquals(911, started.getIntExtra("appointmentId", 0))
        }
    }

    @Test
    fun aFinishedSessionIsRated() {
        // Appointment 501 comes from the backend's own seed data and is already finished; its
        // teacher is 105, as the review check below shows.
        open(501) { activity ->
            assertTrue(idleMainUntil { activity.binding.btnRate.visibility == View.VISIBLE })
            activity.binding.btnRate.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 4f
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The rating is written to the appointment and also added as a review for its teacher.
            assertTrue(idleMainUntil { data.appointments.first { it.id == 501 }.rating == 4 })
            assertTrue(idleMainUntil { activity.binding.btnRate.visibility == View.GONE })
            assertTrue(data.reviews.any { it.teacherId == 105 && it.rating == 4 })
        }
    }
}
