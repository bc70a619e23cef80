/*
 * Robolectric tests for the notification settings screen, run against the test backend with the
 * seeded student logged in. open builds the activity and waits until its content layout is visible
 * before handing the activity to the checks. save taps the toolbar save item and waits for the
 * confirmation toast. The first test flips two buttons and saves, then checks the server's stored
 * flags, the device preference and the alarm, and reopens the screen to see the server values
 * return. The second saves the defaults and fires the scheduled alarm to see a notification
 * posted.
 */
package com.ralvenix

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.View
import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.SettingsEndpoints

@RunWith(RobolectricTestRunner::class)
class NotificationSettingActivityTest {

    private lateinit var server: BackendServer
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read takes the shadow of the current test's application and not
     * one kept from an earlier run.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(context, "student-token-1")
    }

    private fun open(check: (NotificationSettingActivity) -> Unit) {
        Robolectric.buildActivity(NotificationSettingActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The layout becomes visible only once the settings have loaded, so checks made
            // earlier would read the default selections.
            assertTrue(idleMainUntil { activity.binding.llFullScreen.visibility == View.VISIBLE })
            check(activity)
        }
    }

    private fun save(activity: NotificationSettingActivity) {
        // Cleared first so that a toast left from an earlier save cannot satisfy the wait below.
        ShadowToast.reset()
        activity.toolbarBinding().toolbar.menu.performIdentifierAction(R.id.menu_save, 0)
        assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "Your notification settings have been saved." })
    }

    @Test
    fun theSettingsAreSavedOnTheServerAndTheDailyWordsOnTheDevice() {
        open { activity ->
            with(activity.binding) {
                assertTrue(btnGeneral.isSelected && btnDailyWords.isSelected)
                assertFalse(btnSessionReports.isSelected)
                btnSessionReports.performClick()
                btnDailyWords.performClick()
            }
            save(activity)
        }
        // Settings are keyed by user id, and 1 is the account behind "student-token-1".
        val saved = SettingsEndpoints.store(server).notificationSettings[1]!!
        assertEquals(1, saved["has_session_reports"].asInt)
        assertEquals(0, saved["has_daily_words"].asInt)
        // Daily words are also kept on the device, read here with a default of true, so the false
        // proves the save wrote it.
        assertFalse(AppUtils.getBooleanPreference(context, "is_daily_word_notification_enabled", true))
        // With daily words off, no alarm is left scheduled.
        assertNull(alarms.nextScheduledAlarm)
        open { activity ->
            assertTrue(activity.binding.btnSessionReports.isSelected)
            assertFalse(activity.binding.btnDailyWords.isSelected)
        }
    }

    @Test
    fun dailyWordsOnSchedulesADailyNotification() {
        open { activity -> save(activity) }
        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm!!.interval)
        // Sending the alarm's PendingIntent delivers its broadcast, and idling the main looper
        // lets the receiver post the notification.
        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
    }
}
