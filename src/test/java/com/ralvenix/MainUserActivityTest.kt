/*
 * Covers the student home screen for both a logged-in student and a guest: the session and score
 * cards, the teacher grid with its paging and filters, the level-up and AI practice dialogs,
 * notification routing, exiting on a second back press, and the country code saved from the
 * device. setUp only starts the backend. Tests that need a user call logIn themselves, and the
 * others run as a guest. The teacher grid fills page by page through coachGridVerticalAdapter.
 * loading and endReached tell a page in flight from an exhausted list, so most waits combine the
 * item count with !loading.
 */
package com.ralvenix

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainUserActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    /**
     * This reads the first names in adapter order, so tests can compare both the grid's contents
     * and their order with what the server returns.
     */
    private fun names(activity: MainUserActivity) =
        (0 until activity.coachGridVerticalAdapter.itemCount).map { activity.coachGridVerticalAdapter.getItem(it).firstname }

    @Test
    fun aStudentSeesTheCardsFromTheServerAndPagesThroughTeachers() {
        logIn(context, "student-token-1")
        val date = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(2)
        // As on the teacher side, a booking two days ahead in UTC gives the home an upcoming
        // session with teacher 104 at 08:00 for the session card.
        assertEquals(200, server.post("api/book", "student-token-1", """{"date":"$date","startTime":"08:00","teacherId":104}"""))
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            // The first page holds ten teachers; waiting for !loading as well keeps a later scroll
            // from overlapping the first request.
            assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 10 && !activity.loading })
            assertEquals("2", b.tvRemaining.text.toString())
            assertEquals("8", b.tvTotal.text.toString())
            assertEquals("1", b.tvRemainingFree.text.toString())
            assertEquals(View.VISIBLE, b.llScore.visibility)
            assertEquals("Level 2", b.tvLevel.text.toString())
            assertEquals("Session with Anna", b.tvUserName.text.toString())
            // The card shows the booked start and an end 25 minutes later, 08:00 to 08:25, after
            // the date part.
            assertTrue(b.tvAppointment.text.endsWith("08:00 - 08:25"))
            assertEquals("Session", b.tvType.text.toString())
            // A hidden progress overlay shows the first load has finished and nothing is left
            // covering the screen.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressOverlay).visibility)
            // the tutorial event was logged and its flag reset on the server
            assertTrue(idleMainUntil { server.get("api/user", "student-token-1").contains("\"completed_trial_session_event\":0") })

            // The second page appends six teachers (10 + 6 = 16), and drop(10) checks that they
            // follow the first page in server order.
            scrolledToBottom(b.scrollContainer)
            assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 16 && !activity.loading })
            assertEquals(listOf("Andrew", "Brian", "Susan", "Ryan", "Megan", "Nathan"), names(activity).drop(10))
            // Another scroll finds no more teachers, so endReached is set and the count stays at
            // 16.
            scrolledToBottom(b.scrollContainer)
            assertTrue(idleMainUntil { activity.endReached })
            assertEquals(16, activity.coachGridVerticalAdapter.itemCount)
        }
    }

    @Test
    fun theFilterSheetNarrowsTheTeachers() {
        logIn(context, "student-token-1")
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 10 && !activity.loading })
            // The evening and female choices are applied together in one sheet, which narrows the
            // grid from ten teachers to eight.
            activity.binding.btnFilter.performClick()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            sheet.findViewById<View>(R.id.btnEvening)!!.performClick()
            sheet.findViewById<View>(R.id.btnFemale)!!.performClick()
            sheet.findViewById<View>(R.id.tvApply)!!.performClick()
            assertTrue(idleMainUntil { !activity.loading && activity.coachGridVerticalAdapter.itemCount == 8 })
            assertEquals(listOf("Olga", "Lucy", "Anna", "Hannah", "Jana", "Diana", "Susan", "Megan"), names(activity))
            // then those of them who teach children on Saturdays
            activity.binding.btnFilter.performClick()
            // A new sheet is opened, and children and Saturday are added; the result is three of
            // the previous eight, so the earlier choices stay applied alongside the new ones.
            val again = ShadowDialog.getLatestDialog() as BottomSheetDialog
            again.findViewById<View>(R.id.btnChildren)!!.performClick()
            again.findViewById<View>(R.id.chipSaturday)!!.performClick()
            again.findViewById<View>(R.id.tvApply)!!.performClick()
            assertTrue(idleMainUntil { !activity.loading && names(activity) == listOf("Olga", "Anna", "Diana") })
        }
    }

    @Test
    fun aGuestSeesTheTeachersOfferingATrial() {
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // No logIn here, so as a guest the grid holds only these eight teachers, in server
            // order.
            assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 8 && !activity.loading })
            assertEquals(listOf("Olga", "Peter", "Lucy", "Anna", "Daniel", "Ivan", "Jana", "Diana"), names(activity))
        }
    }

    @Test
    fun aHigherLevelOffersTheReport() {
        logIn(context, "student-token-1")
        // A stored score of 150 is expected to put the student at level 2, above the saved level
        // 1, and that gap is what brings up the level-up dialog.
        AppUtils.savePreference(context, "score", 150)
        AppUtils.savePreference(context, "level", 1)
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 10 })
            // idleFor moves the main looper clock two seconds ahead, so work posted with a delay
            // up to then runs before the dialog is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("You reached level 2!", dialog.findViewById<TextView>(R.id.tvNewLevel)!!.text.toString())
            dialog.findViewById<View>(R.id.btnLevel)!!.performClick()
            val shadow = shadowOf(activity)
            var report: Intent? = null
            // Other screens may start before the report does, so each pass takes the next started
            // intent and keeps only the one aimed at SessionReportActivity.
            assertTrue(idleMainUntil {
                val next = shadow.nextStartedActivity
                if (next?.component?.className == SessionReportActivity::class.java.name) report = next
                report != null
            })
            // The report receives its data as a JSON string, and that string holds the record with
            // id 41.
            assertTrue(report!!.getStringExtra("data")!!.contains("\"id\":41"))
        }
    }

    @Test
    fun afterTryingAiPracticeTheDialogIsNotOfferedAgain() {
        logIn(context, "student-token-1")
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // For a logged-in student the AI practice dialog comes up without any tap; its
            // positive button opens AIPracticeActivity.
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(AIPracticeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        // Zeroing the last-shown time removes the time gate, so on the second open the dialog can
        // only stay hidden because the earlier acceptance is remembered.
        AppUtils.savePreference(context, "last_shown_time_ai_dialog", 0L)
        // ShadowDialog.reset drops the first dialog, so it cannot make the final check pass or
        // fail.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 10 && !activity.loading })
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        }
    }

    @Test
    fun notificationsOpenTheirScreens() {
        val teacher = Intent(context, MainUserActivity::class.java)
            .putExtra("notification_type", "subscribed_time_open").putExtra("teacher_id", "11")
        Robolectric.buildActivity(MainUserActivity::class.java, teacher).use { controller ->
            val next = shadowOf(controller.setup().get()).nextStartedActivity
            assertEquals(TeacherDetailActivity::class.java.name, next.component?.className)
            // The teacher id comes in as the string "11" and reaches the detail screen as the int
            // 11.
            assertEquals(11, next.getIntExtra("teacherId", 0))
        }
        val payment = Intent(context, MainUserActivity::class.java).putExtra("notification_type", "payment_failed")
        Robolectric.buildActivity(MainUserActivity::class.java, payment).use { controller ->
            val next = shadowOf(controller.setup().get()).nextStartedActivity
            // A payment failed notification opens the membership screen, without needing a login.
            assertEquals(MembershipActivity::class.java.name, next.component?.className)
        }
    }

    @Test
    fun backTwiceExits() {
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The first back press only shows the press-again toast and leaves the activity
            // running.
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
            // A second press with no time passing in between finishes the activity.
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun profileOpensAfterTheHomeSavedTheDevicesCountry() {
        logIn(context, "student-token-1")
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            controller.setup()
            // Without any user action, the home sends the device's country code to the server, and
            // the test configuration's device country gives "+1".
            assertTrue(idleMainUntil { server.get("api/user", "student-token-1").contains("\"country_code\":\"+1\"") })
            // Pausing and resuming is expected to reload the saved user, so the local copy picks
            // up the code the server now holds.
            controller.pause().resume()
            assertTrue(idleMainUntil { AppUtils.getSavedUser(context)?.user?.userDetails?.countryCode == "+1" })
        }
        Robolectric.buildActivity(ProfileActivity::class.java).use { controller ->
            assertEquals("1", controller.setup().get().binding.ccp.selectedCountryCode)
        }
    }

    @Test
    fun afterAProfileUpdateTheButtonStillOpensTheDrawer() {
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The screen is refreshed through the update broadcast first, and then the drawer must
            // still open and the activity must keep running.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("update_profile"))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(opensDrawer(activity))
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun theScoreCardExplainsTheScoreAndEachNumberStandsApart() {
        logIn(context, "student-token-1")
        Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            assertTrue(idleMainUntil { b.tvLevel.text.isNotEmpty() && b.tvTotal.text.isNotEmpty() })
            // The blinking icon opens an alert whose message is the score explanation string.
            b.ivBlink.performClick()
            val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
            assertEquals(activity.getString(R.string.score_info_message), message.toString())
            // The container is laid out so the views have real bounds for the spacing checks.
            b.scrollContainer.layOut()
            for (number in listOf(b.tvRemaining, b.tvTotal, b.tvRemainingFree, b.tvLevel)) {
                // Each number is compared with the view just before it in the same parent, so
                // every number needs a preceding sibling. Its left edge must lie strictly right of
                // that sibling's right edge, so the label and the value neither touch nor overlap.
                val before = (number.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(number) - 1) }
                assertTrue(number.left > before.right)
            }
        }
    }
}
