/*
 * Tests InviteFriendActivity against the test backend: the list of invited friends, the reward
 * timeline, the one-time info dialog and sharing the referral link. The referral link comes from
 * the "user_response" JSON preference. The last test covers the whole referral path: a sign-up
 * carrying user 1's referral id adds a friend and sets a gift event. MainUserActivity then opens
 * CelebrationActivity, and running it clears the event so home stops opening it.
 */
package com.ralvenix

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class InviteFriendActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private lateinit var server: server.BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @Test
    fun showsInvitedFriendsTheRewardsReachedAndSharesTheLink() {
        logIn(context, "student-token-1")
        // The referral link is read from the saved user JSON at user.userDetails.referral_link;
        // without it, sharing is refused.
        AppUtils.savePreference(context, "user_response", """{"user":{"userDetails":{"referral_link":"https://example.com/i/dana"}}}""")
        Robolectric.buildActivity(InviteFriendActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The referral list fills asynchronously; user 1 has two invited friends on the
            // backend.
            assertTrue(idleMainUntil { activity.binding.rvReferrals.adapter!!.itemCount == 2 })
            assertEquals(View.GONE, activity.binding.tvPlaceHolder.visibility)
            // one of the two friends bought a plan: the first reward is reached, the second not
            val timeline = activity.binding.rvTimeline.layOut()
            fun dot(step: Int) = (timeline.getChildAt(step).findViewById<View>(R.id.viewDot).background as ColorDrawable).color
            assertEquals(activity.getColor(R.color.step_done), dot(0))
            assertEquals(activity.getColor(R.color.step_open), dot(1))
            // the info dialog, once
            assertNotNull(ShadowDialog.getLatestDialog())
            // Showing the info dialog sets need_to_show_invite_info to false; the default of true
            // means the key must really have been written.
            assertFalse(AppUtils.getBooleanPreference(context, "need_to_show_invite_info", true))

            activity.binding.btnInvite.performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The share sheet wraps the actual send intent, whose text ends with the referral
            // link.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://example.com/i/dana"))
        }
    }

    @Test
    fun withoutReferralsThePlaceholderShowsAndWithoutALinkSharingIsRefused() {
        // Account 2 has neither referrals nor a referral link.
        logIn(context, "teacher-token-2")
        Robolectric.buildActivity(InviteFriendActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The timeline adapter is set once loading finishes, so this wait marks the end of the
            // load.
            assertTrue(idleMainUntil { activity.binding.rvTimeline.adapter != null })
            assertEquals(View.VISIBLE, activity.binding.tvPlaceHolder.visibility)
            activity.binding.btnInvite.performClick()
            assertEquals(activity.getString(R.string.shareUnavailable), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aFriendWhoSignsUpFromTheLinkIsListedAndCelebratedOnce() {
        // The saved referral_id makes the next sign-up count as user 1's referral.
        AppUtils.savePreference(context, "referral_id", "1")
        signUp("Maya", "0523456789")
        logIn(context, "student-token-1")
        Robolectric.buildActivity(InviteFriendActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The new sign-up is the third friend listed.
            assertTrue(idleMainUntil { activity.binding.rvReferrals.adapter!!.itemCount == 3 })
        }
        assertTrue(homeOpensCelebration())
        // Running the celebration clears invitedGiftEvent on the server, so home should not open
        // it again.
        Robolectric.buildActivity(CelebrationActivity::class.java).use { it.setup() }
        assertTrue(idleMainUntil { server.state.account(1)["invitedGiftEvent"].asInt == 0 })
        assertFalse(homeOpensCelebration())
    }

    /**
     * Opens home and waits until its grid holds 10 coaches and loading is over, so every launch it
     * triggers at startup has been queued. It then takes started intents one by one until
     * nextStartedActivity returns null, stopping early at the first one that targets
     * CelebrationActivity.
     */
    private fun homeOpensCelebration(): Boolean = Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
        val activity = controller.setup().get()
        assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount == 10 && !activity.loading })
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == CelebrationActivity::class.java.name }
    }
}
