/*
 * Opens CelebrationActivity for a logged-in user who has a pending gift event, then checks the
 * artwork chosen for the saved language, the running confetti, the server being told and the close
 * button.
 */
package com.ralvenix

import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CelebrationActivityTest {

    @Test
    fun showsTheLanguagesArtworkTellsTheServerAndCloses() {
        val server = TestBackend.start()
        val context = RuntimeEnvironment.getApplication()
        logIn(context, "student-token-1")
        // invitedGiftEvent set to 1 on account 1 is the pending celebration that the activity
        // later clears.
        server.state.account(1).addProperty("invitedGiftEvent", 1)
        // The "pl" language preference has to select the Polish artwork asserted below.
        AppUtils.savePreference(context, "language", "pl")
        Robolectric.buildActivity(CelebrationActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertEquals(R.drawable.celebration_polish, shadowOf(activity.binding.imgCelebration.drawable).createdFromResId)
            assertTrue(activity.binding.confettiView.isActive())
            // Showing the celebration reports back to the server, which resets the flag to 0; the
            // wait covers the asynchronous request.
            assertTrue(idleMainUntil { server.state.account(1)["invitedGiftEvent"].asInt == 0 })
            activity.binding.btnClose.performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
