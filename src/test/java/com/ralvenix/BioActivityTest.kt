/*
 * Logs in as teacher 2 and checks that an empty bio is refused with an error on its layout. It
 * then saves a bio and an attainment and confirms the result dialog. The teacher is sent to
 * sign-up with the stored token cleared, and account 2 on the backend holds both values.
 */
package com.ralvenix

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BioActivityTest {

    @Test
    fun theBioIsSavedAndTheTeacherIsSignedOutToSignup() {
        val accounts = TestBackend.start().state.accounts
        val context = RuntimeEnvironment.getApplication()
        logIn(context, "teacher-token-2")
        // userId 2 matches the account whose bio and attainment are read at the end.
        AppUtils.savePreference(context, "userId", 2)
        Robolectric.buildActivity(BioActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.btnSubmit.performClick()
            assertEquals(activity.getString(R.string.error_bio_required), activity.binding.layoutBio.error)
            activity.binding.editBio.setText("Twenty years of teaching adults.")
            activity.binding.editAttainment.setText("DELTA")
            activity.binding.btnSubmit.performClick()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var next: Intent? = null
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            assertEquals(SignupActivity::class.java.name, next!!.component?.className)
            // After confirming, the saved token is the empty string.
            assertEquals("", AppUtils.getToken(activity))
        }
        assertEquals("Twenty years of teaching adults.", accounts[2]!!["bio"].asString)
        assertEquals("DELTA", accounts[2]!!["attainment"].asString)
    }
}
