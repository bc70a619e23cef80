/*
 * Tests the policy screen's buttons. openedBy opens the screen, runs a click and returns the
 * intent it started. The FAQ button's intent is then used to start the FAQ screen, whose list must
 * hold one item per question in the string array. Terms and privacy open a web page for the saved
 * app language, and a language without its own page ("es") falls back to "en".
 */
package com.ralvenix

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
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
class PolicyActivityTest {

    private fun openedBy(click: (PolicyActivity) -> Unit): Intent {
        Robolectric.buildActivity(PolicyActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            click(activity)
            // Returned from inside use, so the activity is closed once the intent has been read.
            return shadowOf(activity).nextStartedActivity
        }
    }

    @Test
    fun faqButtonOpensTheFaqList() {
        val intent = openedBy { it.binding.btnFaq.performClick() }
        assertEquals(FAQActivity::class.java.name, intent.component?.className)

        Robolectric.buildActivity(FAQActivity::class.java, intent).use { controller ->
            val faq = controller.setup().get()
            // Laid out before the checks, since a RecyclerView creates child views only during
            // layout.
            val list = faq.binding.recyclerView.layOut()
            assertEquals(faq.resources.getStringArray(R.array.faq_questions).size, list.adapter!!.itemCount)
            assertTrue(list.childCount > 0)
        }
    }

    @Test
    fun termsAndPrivacyOpenThePageOfTheAppLanguage() {
        val context = RuntimeEnvironment.getApplication()
        AppUtils.savePreference(context, "language", "iw")
        assertTrue(openedBy { it.binding.btnTerms.performClick() }.dataString!!.endsWith("terms/iw"))
        AppUtils.savePreference(context, "language", "pl")
        assertTrue(openedBy { it.binding.btnPrivacy.performClick() }.dataString!!.endsWith("privacy/pl"))
        AppUtils.savePreference(context, "language", "es")
        val other = openedBy { it.binding.btnTerms.performClick() }
        assertEquals(Intent.ACTION_VIEW, other.action)
        // "es" has no page of its own and falls back to "en".
        assertTrue(other.dataString!!.endsWith("terms/en"))
    }
}
