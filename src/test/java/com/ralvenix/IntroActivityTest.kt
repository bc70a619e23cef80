/*
 * Pages through IntroActivity with its single button, checking the button's label at each page and
 * the launch of MainUserActivity at the end. It also checks that the intro is recorded as shown.
 */
package com.ralvenix

import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {

    @Test
    fun threePagesThenGetStartedOpensHomeWithBooking() {
        val app = RuntimeEnvironment.getApplication()
        // POST_NOTIFICATIONS is granted before the activity starts.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Robolectric.buildActivity(IntroActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val button = activity.binding.btnGetStarted
            assertEquals(3, activity.binding.pager.adapter!!.count)
            // The first click moves to page 1, where the button still reads "next".
            button.performClick()
            assertEquals(activity.getString(R.string.next), button.text.toString())
            button.performClick()
            // On the last page, index 2 of 3, the label changes to get_started.
            assertEquals(2, activity.binding.pager.currentItem)
            assertEquals(activity.getString(R.string.get_started), button.text.toString())
            // On the last page the click leaves the intro instead of paging: it opens home with
            // needToNavigateBook set and finishes.
            button.performClick()
            val home = shadowOf(activity).nextStartedActivity
            assertEquals(MainUserActivity::class.java.name, home.component?.className)
            assertTrue(home.getBooleanExtra("needToNavigateBook", false))
            assertTrue(activity.isFinishing)
        }
        // The default passed is true, so this only passes if the activity actually wrote false to
        // the preference.
        assertFalse(AppUtils.getBooleanPreference(app, "need_to_show_intro", true))
    }
}
