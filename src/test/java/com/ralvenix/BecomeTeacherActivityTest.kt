/*
 * Fills in the become-a-teacher form, picks a gender from its list dialog and submits. It checks
 * that the backend stored exactly one application with the chosen values, and that confirming the
 * result dialog starts the sign-up screen.
 */
package com.ralvenix

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.AuthEndpoints

@RunWith(RobolectricTestRunner::class)
class BecomeTeacherActivityTest {

    @Test
    fun anApplicationReachesTheServerAndSendsTheUserToSignup() {
        val auth = AuthEndpoints.of(TestBackend.start())
        Robolectric.buildActivity(BecomeTeacherActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editDOB.setText("1990-05-01")
            activity.binding.editGender.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            assertEquals(activity.getString(R.string.gender_female), activity.binding.editGender.text.toString())
            activity.binding.editBio.setText("I teach business English.")
            activity.binding.editAttainment.setText("MA in Linguistics")
            activity.binding.btnSubmit.performClick()
            // The test waits for both the stored application and the shown dialog, since they come
            // after the click returns.
            assertTrue(idleMainUntil { auth.teacherApplications.isNotEmpty() && ShadowDialog.getLatestDialog()?.isShowing == true })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var next: android.content.Intent? = null
            // nextStartedActivity removes the intent from the queue, so also keeps it in next for
            // the assertion after the wait.
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            assertEquals(SignupActivity::class.java.name, next!!.component?.className)
        }
        val application = auth.teacherApplications.single()
        // The form shows the string resource text, while the server stores the value "female".
        assertEquals("female", application["gender"].asString)
        assertEquals("1990-05-01", application["birthDate"].asString)
    }
}
