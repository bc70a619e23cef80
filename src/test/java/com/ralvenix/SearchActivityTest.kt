/*
 * Tests teacher search. Typing a query loads a first page of matching teachers, scrolling to the
 * end loads the next page, and tapping a row opens that teacher's detail screen with its id. Two
 * top-level helpers, also used by other tests, fake the end-of-scroll signal and move the main
 * looper's clock on so that layout runs. Other cases check that a student without a package sees a
 * smaller set, and that a query with no match shows the placeholder.
 */
package com.ralvenix

import android.os.Looper
import android.view.View
import java.time.Duration
import android.view.ViewTreeObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Scrolls [view] to its end and tells the scroll listeners, as a frame after a fling does. */
fun scrollToEnd(view: View) {
    // The offset lies far past any content height, so the view ends up at its bottom.
    view.scrollTo(0, 100_000)
    // dispatchOnScrollChanged is not public, so it is called by reflection. Without it, scroll
    // listeners on the tree observer would never hear of the scroll.
    ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
        .apply { isAccessible = true }.invoke(view.viewTreeObserver)
}

/** Lets the main looper's clock run on, so that frames (layout) are drawn. */
fun drawFrames() {
    // One second of looper time lets the pending frames, and the layout passes in them, run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    @Before
    fun setUp() {
        TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /**
     * The first names of all adapter rows, in order.
     */
    private fun names(activity: SearchActivity) =
        (0 until activity.mAdapter.itemCount).map { activity.mAdapter.getItem(it).firstname }

    @Test
    fun aSearchFindsTheMatchingTeachersPageByPageAndOpensOne() {
        saveUser(subscribed = true)
        Robolectric.buildActivity(SearchActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editSearch.setText("an")
            // The first page holds ten rows, and each first name contains the query, ignoring
            // case.
            assertTrue(idleMainUntil { !activity.isLoading && activity.mAdapter.itemCount == 10 && names(activity).all { "an" in it.lowercase() } })

            scrollToEnd(activity.binding.svData)
            // Scrolling to the end fetches a second page of three, for thirteen matches in all.
            assertTrue(idleMainUntil { !activity.isLoading && activity.mAdapter.itemCount == 13 })
            assertTrue(names(activity).all { "an" in it.lowercase() })

            val rv = activity.binding.rvCoaches
            // Rows get view holders only after a layout pass. Without these frames, the lookup
            // below would return null.
            drawFrames()
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(TeacherDetailActivity::class.java.name, started.component!!.className)
            assertEquals(activity.mAdapter.getItem(0).id, started.getIntExtra("teacherId", 0))
        }
    }

    @Test
    fun withoutAPackageOnlyTrialTeachersShow() {
        saveUser()
        Robolectric.buildActivity(SearchActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editSearch.setText("an")
            // Between one and nine rows, fewer than a full page: teachers who need a package are
            // left out, while a trial teacher stays.
            assertTrue(idleMainUntil { !activity.isLoading && activity.mAdapter.itemCount in 1..9 })
            assertTrue("Hannah" !in names(activity) && "Stefan" !in names(activity) && "Anna" in names(activity))
        }
    }

    @Test
    fun anEmptyResultShowsThePlaceholder() {
        // No user is saved here; the empty result alone decides what shows.
        Robolectric.buildActivity(SearchActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editSearch.setText("zzz")
            assertTrue(idleMainUntil { activity.binding.includePlaceholder.llPlaceHolder.visibility == View.VISIBLE })
            assertEquals(0, activity.mAdapter.itemCount)
        }
    }
}
