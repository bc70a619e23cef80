/*
 * Checks that the notifications screen builds two list tabs from the test backend after login:
 * notifications in the first and private messages in the second, with the second tab's label read
 * from the tab layout.
 */
package com.ralvenix

import android.widget.ListView
import com.ralvenix.fragments.NotificationListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    @Test
    fun notificationsAndPrivateMessagesEachInTheirTab() {
        TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        Robolectric.buildActivity(NotificationsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val tabs = activity.supportFragmentManager.fragments.filterIsInstance<NotificationListFragment>()
            assertEquals(2, tabs.size)
            val (notifications, messages) = tabs.map { it.binding.listView }
            // The adapters are set only when each tab's load finishes, so the lists are read after
            // both are non-null.
            assertTrue(idleMainUntil { notifications.adapter != null && messages.adapter != null })
            assertEquals(listOf("New report", "Session booked"), titles(notifications))
            assertEquals(listOf("Tom"), titles(messages))
            assertEquals("Private messages", activity.binding.tabLayout.getTabAt(1)!!.text)
        }
    }

    /**
     * Each item is a string whose first line is the title; substringBefore keeps the text before
     * the first newline, and keeps the whole string if it has none.
     */
    private fun titles(list: ListView) =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as String).substringBefore('\n') }
}
