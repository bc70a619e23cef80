/*
 * Tests the session preferences screen against the test backend with the seeded student logged in.
 * open waits for the main layout to show after the preferences load. save clears old toasts and
 * taps the save item. saved reads what the backend stored for user 1, which is null before any
 * save. The first test creates the preferences, checks the stored expectations, reopens to see
 * them restored, then switches the sex preference to Any and saves again. The second shows that a
 * save with no expectation is refused on the screen.
 */
package com.ralvenix

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.SettingsEndpoints

@RunWith(RobolectricTestRunner::class)
class PreferenceActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    private fun open(check: (PreferenceActivity) -> Unit) {
        Robolectric.buildActivity(PreferenceActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { activity.binding.llMain.visibility == View.VISIBLE })
            check(activity)
        }
    }

    private fun save(activity: PreferenceActivity) {
        ShadowToast.reset()
        activity.toolbarBinding().toolbar.menu.performIdentifierAction(R.id.action_save, 0)
    }

    private fun saved() = SettingsEndpoints.store(server).sessionPreferences[1]

    @Test
    fun theFirstSaveCreatesThePreferencesAndALaterOneUpdatesThem() {
        open { activity ->
            with(activity.binding) {
                // Checking cbEmailWhenLive clears cbViewMyRate, so only two of the three boxes end
                // up in the stored expectations.
                cbViewMyRate.isChecked = true
                cbEmailWhenLive.isChecked = true
                assertFalse(cbViewMyRate.isChecked)
                cbSeeMyProfile.isChecked = true
                rbFemale.isChecked = true
            }
            save(activity)
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "Your session preferences have been saved." })
        }
        // Expectations are stored as a JSON array of the checked boxes' labels.
        assertEquals(
            listOf("Let lessons email me when they go live", "Let lessons see my profile"),
            saved()!!["expectations"].asJsonArray.map { it.asString }
        )
        open { activity ->
            with(activity.binding) {
                assertTrue(cbEmailWhenLive.isChecked && cbSeeMyProfile.isChecked && rbFemale.isChecked)
                rbAny.isChecked = true
                // The sex choices are exclusive: choosing Any clears Female.
                assertFalse(rbFemale.isChecked)
            }
            save(activity)
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "Your session preferences have been saved." })
        }
        // The second save updates the same entry for user 1.
        assertEquals("Any", saved()!!["teacher_sex_preference"].asString)
    }

    @Test
    fun savingWithNoExpectationIsRefusedOnTheScreen() {
        open { activity ->
            activity.binding.rbMale.isChecked = true
            save(activity)
            // The toast is already there without any wait, so the refusal happens before any
            // request is made.
            assertEquals(activity.getString(R.string.select_at_least_one_preference), ShadowToast.getTextOfLatestToast())
            // Idles for 300 ms with a condition that never holds, giving a stray request time to
            // arrive, so the null below means nothing was sent.
            idleMainUntil(300) { false }
        }
        assertNull(saved())
    }
}
