/*
 * Tests the settings screen. Logged in, three rows open the password, reminder and notification
 * screens; logged out, only the password row shows. The language dialog stores a language code in
 * the preferences, and the screen shows that language's name and flag. For each language in the
 * dialog, the test applies the locale the app asked for as the new qualifiers, then checks that
 * home, invite and card screens are translated and that every link in their texts covers whole
 * words. The on/off booking option persists as a preference.
 */
package com.ralvenix

import android.app.LocaleManager
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun open(check: (SettingActivity) -> Unit) {
        Robolectric.buildActivity(SettingActivity::class.java).use { check(it.setup().get()) }
    }

    @Test
    fun loggedInTheRowsOpenPasswordRemindersAndNotificationSettings() {
        logIn(context, "student-token-1")
        open { activity ->
            val opened = listOf(activity.binding.llChangePassword, activity.binding.llReminders, activity.binding.llNotification)
                .map { row -> row.performClick(); shadowOf(activity).nextStartedActivity.component?.className }
            assertEquals(
                listOf(ChangePasswordActivity::class, ReminderActivity::class, NotificationSettingActivity::class)
                    .map { it.java.name },
                opened
            )
        }
    }

    @Test
    fun loggedOutOnlyThePasswordRowShows() {
        // No login here, so the screen takes its logged-out layout.
        open { activity ->
            assertEquals(View.GONE, activity.binding.llReminders.visibility)
            assertEquals(View.GONE, activity.binding.llNotification.visibility)
            assertEquals(View.VISIBLE, activity.binding.llChangePassword.visibility)
        }
    }

    @Test
    fun theChosenLanguageIsKeptAndShownWithItsFlag() {
        AppUtils.savePreference(context, "language", "en")
        open { activity ->
            assertEquals("English", activity.binding.tvLanguage.text)
            activity.binding.llLanguage.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // English is the first entry of the language list.
            assertEquals(0, dialog.listView.checkedItemPosition)
            // Position 3 is the fourth language; the preference check below shows it is stored as
            // "pl".
            dialog.listView.performItemClick(null, 3, 3)
            // Runs the dialog's pending work before the screen is closed, so the choice is saved
            // first.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("pl", AppUtils.getPreference(context, "language"))
        open { activity ->
            assertEquals("Polski", activity.binding.tvLanguage.text)
            assertEquals(R.drawable.pl, shadowOf(activity.binding.ivLanguage.drawable).createdFromResId)
        }
    }

    @Test
    fun eachLanguageChosenHereOpensTheHomeInviteAndCardInItWithLinksOverWholeWords() {
        TestBackend.start()
        logIn(context, "student-token-1")
        // The index is both the dialog position and the position of the home title expected in
        // that language.
        for ((index, home) in listOf("Home", "בית", "Inicio", "Strona główna").withIndex()) {
            open { activity ->
                activity.binding.llLanguage.performClick()
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
            }
            // what the system does with the locale the app asked for: the app's configuration takes it
            RuntimeEnvironment.setQualifiers(context.getSystemService(LocaleManager::class.java).applicationLocales[0].toLanguageTag())
            Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
                val activity = controller.setup().get()
                assertEquals(home, activity.supportActionBar!!.title)
                // The renew date fills in only after the server answers, so it is waited for
                // before its links are checked.
                assertTrue(idleMainUntil { activity.binding.tvRenewDate.text.isNotEmpty() })
                assertLinksAreWholeWords(activity.binding.tvInfo.text, activity.binding.tvRenewDate.text)
            }
            Robolectric.buildActivity(InviteFriendActivity::class.java).use {
                assertLinksAreWholeWords(it.setup().get().binding.tvDescription.text)
            }
            // The card screen is opened with a saved user and plan 1.
            saveUser()
            Robolectric.buildActivity(CardActivity::class.java, Intent(context, CardActivity::class.java).putExtra("planId", 1)).use {
                assertLinksAreWholeWords(it.setup().get().binding.tvTerms.text)
            }
        }
    }

    /** Each link of each text starts and ends at a word's edge. */
    private fun assertLinksAreWholeWords(vararg texts: CharSequence) {
        for (text in texts) {
            // Every ClickableSpan over the whole text.
            val links = (text as Spanned).getSpans(0, text.length, ClickableSpan::class.java)
            assertTrue(text.toString(), links.isNotEmpty())
            for (link in links) {
                val start = text.getSpanStart(link)
                val end = text.getSpanEnd(link)
                // Both end characters of the link must be letters or digits, and the characters
                // just outside it must not be; text ends count as spaces. In "see Terms." a link
                // over "Terms" passes, but one over "erms" fails because the T before it is a
                // letter.
                assertTrue(
                    "\"${text.substring(start, end)}\" in $text",
                    text[start].isLetterOrDigit() && text[end - 1].isLetterOrDigit() &&
                        !text.getOrElse(start - 1) { ' ' }.isLetterOrDigit() && !text.getOrElse(end) { ' ' }.isLetterOrDigit()
                )
            }
        }
    }

    /**
     * "On" is selected by default; choosing "Off" is stored and shown again when the screen
     * reopens.
     */
    @Test
    fun theOnOffOptionIsKeptForBooking() {
        open { activity ->
            assertTrue(activity.binding.llOn.isSelected)
            activity.binding.llOff.performClick()
            assertTrue(activity.binding.llOff.isSelected)
            assertFalse(activity.binding.llOn.isSelected)
        }
        // The option is stored under this key, which reads true when unset.
        assertFalse(AppUtils.getBooleanPreference(context, "need_to_show_preference_dialog", true))
        open { activity -> assertTrue(activity.binding.llOff.isSelected) }
    }
}
