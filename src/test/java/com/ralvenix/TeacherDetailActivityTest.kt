/*
 * Tests a teacher's detail screen. open builds the controller with the teacher id as an extra but
 * leaves setting it up to the caller. For a rated teacher, the profile fields and the first page
 * of reviews show, each scroll to the end loads more until the end is reached, and the book button
 * opens booking for that teacher. A local broadcast then closes the screen. An unrated teacher
 * hides the rating and loads no reviews.
 */
package com.ralvenix

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeacherDetailActivityTest {

    @Before
    fun setUp() {
        TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    private fun open(teacherId: Int) = Robolectric.buildActivity(
        TeacherDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TeacherDetailActivity::class.java).putExtra("teacherId", teacherId)
    )

    @Test
    fun theProfileAndItsReviewsShowPageByPageAndBookOpensTheBooking() {
        open(104).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            // The first page holds five reviews.
            assertTrue(idleMainUntil { !activity.isLoading && activity.mAdapter.itemCount == 5 })
            assertEquals("Teacher Anna", b.tvUserName.text.toString())
            assertEquals("28 years old", b.tvAge.text.toString())
            assertEquals("4.6", b.tvRating.text.toString())
            assertEquals("(4 ratings last week)", b.tvRatingCount.text.toString())
            assertEquals(View.VISIBLE, b.llReview.visibility)

            scrollToEnd(b.scrollView)
            // The second page adds the remaining two.
            assertTrue(idleMainUntil { !activity.isLoading && activity.mAdapter.itemCount == 7 })
            scrollToEnd(b.scrollView)
            // A third scroll finds no more reviews, so the screen marks the end and the count
            // stays at seven.
            assertTrue(idleMainUntil { activity.reachedEnd })
            assertEquals(7, activity.mAdapter.itemCount)

            b.btnBook.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(BookAppointmentActivity::class.java.name, started.component!!.className)
            assertEquals(104, started.getIntExtra("teacherId", 0))

            // This broadcast makes the detail screen finish itself.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("finish_coach_detail_activity"))
            assertTrue(idleMainUntil { activity.isFinishing })
        }
    }

    @Test
    fun anUnratedTeacherLoadsNoReviews() {
        open(101).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.binding.btnBook.visibility == View.VISIBLE })
            assertEquals(View.INVISIBLE, activity.binding.llRate.visibility)
            // Waits the full 300 ms so that any late review load would show up in the count.
            idleMainUntil(300) { false }
            assertEquals(0, activity.mAdapter.itemCount)
            assertEquals(View.GONE, activity.binding.llReview.visibility)
        }
    }
}
