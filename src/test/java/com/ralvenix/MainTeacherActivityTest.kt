/*
 * Exercises the teacher home screen: its dashboard counts, its paged reviews, the timed
 * encouragement dialog, notification routing and the drawer. setUp starts the backend, logs in a
 * teacher token and stores the matching saved user and "userId" preferences before any screen is
 * built. Reviews load page by page as the scroll view reaches its bottom. The tests watch
 * mAdapter.itemCount together with isLoading and reviewsExhausted to tell a page still in flight
 * from a finished list.
 */
package com.ralvenix

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.ralvenix.utils.AppUtils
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
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class MainTeacherActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(context, "teacher-token-104")
        // The saved id 104 matches the teacherId in the booking the first test posts, so that
        // booking is counted on this teacher's dashboard.
        AppUtils.savePreference(context, "user_response", """{"user":{"id":104,"firstname":"Anna"}}""")
        AppUtils.savePreference(context, "userId", 104)
    }

    @Test
    fun theDashboardShowsTheTeachersCountsAndPagesThroughReviews() {
        // a student books a session with this teacher
        val date = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(2)
        // Booking two days ahead in UTC keeps the session in the future whatever the local time,
        // so it counts as upcoming (1) and not past (0); the 200 shows the server accepted it.
        assertEquals(200, server.post("api/book", "student-token-1", """{"date":"$date","startTime":"08:00","teacherId":104}"""))
        Robolectric.buildActivity(MainTeacherActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            // The rating count and the first page of five reviews arrive separately, so the wait
            // covers both before any field is read.
            assertTrue(idleMainUntil { b.tvNoOfRating.text.isNotEmpty() && activity.mAdapter.itemCount == 5 })
            assertEquals("1", b.tvUpcoming.text.toString())
            assertEquals("0", b.tvPast.text.toString())
            assertEquals("4.6", b.tvAverage.text.toString())
            assertEquals("7", b.tvNoOfRating.text.toString())
            // first time: the encouragement dialog, with the teacher's name
            assertTrue(ShadowDialog.getLatestDialog().isShowing)

            // The first scroll to the bottom loads the second page, taking the list from 5 to 7;
            // waiting for !isLoading makes sure the next scroll starts a fresh request.
            scrolledToBottom(b.scrollView)
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 7 && !activity.isLoading })
            // The second scroll gets nothing more, which sets reviewsExhausted and leaves the
            // count at 7.
            scrolledToBottom(b.scrollView)
            assertTrue(idleMainUntil { activity.reviewsExhausted })
            assertEquals(7, activity.mAdapter.itemCount)
        }
    }

    @Test
    fun aReviewsPageThatFailedIsAskedForAgain() {
        Robolectric.buildActivity(MainTeacherActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 5 })
            // With the server stopped, the second-page request fails; isLoading clearing shows the
            // failed request ended instead of staying pending.
            server.stop()
            scrolledToBottom(activity.binding.scrollView)
            assertTrue(idleMainUntil { !activity.isLoading })
            // After a restart, another scroll asks for the same page again and adds the two
            // remaining reviews (5 + 2 = 7), so the failed page was not marked as loaded.
            TestBackend.start()
            scrolledToBottom(activity.binding.scrollView)
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 7 && !activity.isLoading })
        }
    }

    @Test
    fun theEncouragementWaitsFortyEightHours() {
        // The dialog is recorded as shown one hour ago (3,600,000 ms), well inside the 48-hour
        // gap, so no dialog may appear even once the dashboard has loaded.
        AppUtils.savePreference(context, "last_shown_time_teacher_encourage_dialog", System.currentTimeMillis() - 3_600_000L)
        Robolectric.buildActivity(MainTeacherActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.binding.tvNoOfRating.text.isNotEmpty() })
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun notificationsOpenTheSessionOrTheList() {
        val session = Intent(context, MainTeacherActivity::class.java)
            .putExtra("notification_type", "session_rescheduled").putExtra("appointment_id", "502")
        Robolectric.buildActivity(MainTeacherActivity::class.java, session).use { controller ->
            val next = shadowOf(controller.setup().get()).nextStartedActivity
            assertEquals(AppointmentDetailActivity::class.java.name, next.component?.className)
            // The appointment id is sent as the string "502" and reaches the detail screen as the
            // int 502.
            assertEquals(502, next.getIntExtra("appointmentId", 0))
        }
        val list = Intent(context, MainTeacherActivity::class.java).putExtra("notification_type", "sessions_canceled")
        Robolectric.buildActivity(MainTeacherActivity::class.java, list).use { controller ->
            val next = shadowOf(controller.setup().get()).nextStartedActivity
            assertEquals(AppointmentsActivity::class.java.name, next.component?.className)
            // A canceled-sessions notification opens the appointments list filtered to the
            // "cancelled" type.
            assertEquals("cancelled", next.getStringExtra("type"))
        }
    }

    @Test
    fun theDrawerReachesProfileAndSettingsAlsoAfterAProfileUpdate() {
        Robolectric.buildActivity(MainTeacherActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The profile update broadcast is sent and the main looper idled so its handler runs
            // before the drawer is tried; this shows the refresh leaves the drawer button working.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("update_profile"))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(opensDrawer(activity))
            val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
            // Each menu action is performed in turn, and the next started activity is read right
            // after it, so the list pairs each item with the screen it opened.
            val opened = listOf(10, 18).map { menu.performIdentifierAction(it, 0); shadowOf(activity).nextStartedActivity.component?.className }
            assertEquals(listOf(ProfileActivity::class.java.name, SettingActivity::class.java.name), opened)
        }
    }
}
