/*
 * Drives CardActivity against the test backend to check card and PayPal payments for plan 1, and
 * what each outcome leaves behind. Every test shares a MembershipEndpoints.Store whose
 * subscriptions map and paymentsApproved switch decide what the server answers and hold what a
 * payment created. A test launches the screen with the same plan intent, acts on its binding, runs
 * its checks inside the controller's use block while the activity is alive, and then inspects the
 * store or preferences. The PayPal path goes on into PaypalActivity, fetching the checkout pages
 * itself because the shadow WebView renders nothing.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.view.View
import com.ralvenix.utils.AppUtils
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.MembershipEndpoints
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {

    private lateinit var server: BackendServer
    private lateinit var store: MembershipEndpoints.Store

    @Before
    fun setUp() {
        server = TestBackend.start()
        store = MembershipEndpoints.of(server)
        // Start each test with user 1 holding no subscription, since the assertNull checks on
        // store.subscriptions[1] depend on it.
        store.subscriptions.remove(1)
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        saveUser()
    }

    /**
     * Every launch buys plan 1 at amount "49" with frequency "weekly_1"; the result-intent
     * assertions expect these same values echoed back.
     */
    private val plan = Intent(RuntimeEnvironment.getApplication(), CardActivity::class.java)
        .putExtra("planId", 1).putExtra("amount", "49").putExtra("frequency", "weekly_1")

    /**
     * setup() takes the activity through create, start and resume before the card is filled and
     * Pay is clicked. check runs inside use because use closes the controller afterwards, so later
     * assertions on the screen would meet a torn-down activity.
     */
    private fun pay(expiry: String, check: (CardActivity) -> Unit) {
        Robolectric.buildActivity(CardActivity::class.java, plan).use { controller ->
            val screen = controller.setup().get()
            fillCard(screen, expiry)
            screen.binding.btnPay.performClick()
            check(screen)
        }
    }

    /**
     * Waits until some toast has been posted, since the server's reply arrives asynchronously,
     * then returns its text; null comes back only if none ever appeared.
     */
    private fun toast(): String? {
        idleMainUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun aCardPaymentIsDeclinedWithTheServersMessage() {
        // paymentsApproved is left at its default here, and the server's decline text reaches the
        // user as a toast while the screen stays open.
        pay("12/30") { screen ->
            assertEquals("The payment was declined by the card issuer.", toast())
            assertFalse(screen.isFinishing)
        }
        assertNull(store.subscriptions[1])
        // A declined card must not be remembered as the saved card.
        assertEquals("", AppUtils.getPreference(RuntimeEnvironment.getApplication(), "card_number"))
    }

    @Test
    fun anApprovedPaymentBuysThePlanAndTheSavedCardPaysAgain() {
        // With approval switched on, the same card data now produces a subscription.
        store.paymentsApproved = true
        pay("12/30") { screen ->
            assertTrue(idleMainUntil { screen.isFinishing })
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            assertEquals("weekly_1", shadowOf(screen).resultIntent.getStringExtra("frequency"))
        }
        // The expiry typed as MM/YY is stored as YYMM: "12/30" becomes "3012".
        assertEquals("3012", store.subscriptions[1]!!.cardDueDate)
        // Marking the subscription canceled sets up a repurchase, which the second launch must
        // undo by clearing this reason.
        store.subscriptions[1]!!.canceledReason = "moved away"
        Robolectric.buildActivity(CardActivity::class.java, plan).use { controller ->
            val screen = controller.setup().get()
            // The card from the approved payment is now offered as a saved card, with its expiry
            // shown in MM/YY form.
            assertEquals(View.VISIBLE, screen.binding.llPreviousCard.visibility)
            assertEquals("Expires 12/30", screen.binding.tvExpiry.text.toString())
            screen.binding.btnUseSavedCard.performClick()
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Using the saved card asks for confirmation first; only the positive button goes on
            // to pay.
            assertTrue(idleMainUntil { screen.isFinishing })
        }
        assertNull(store.subscriptions[1]!!.canceledReason)
    }

    @Test
    fun theSavedCardCanBeRemoved() {
        val context = RuntimeEnvironment.getApplication()
        // The saved card is seeded straight into preferences, so no payment happens before the
        // screen opens.
        AppUtils.savePreference(context, "card_number", "4580123456789012")
        AppUtils.savePreference(context, "expiry_date", "30/12")
        Robolectric.buildActivity(CardActivity::class.java, plan).use { controller ->
            val screen = controller.setup().get()
            // Only the last four digits stay readable: "4580123456789012" shows as three masked
            // groups followed by "9012".
            assertEquals("X X X X   X X X X   X X X X   9012", screen.binding.tvCardNumber.text.toString())
            screen.binding.imgRemoveCard.performClick()
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Removal is confirmed through a dialog, and the saved-card block hides afterwards.
            assertTrue(idleMainUntil { screen.binding.llPreviousCard.visibility == View.GONE })
        }
        assertEquals("", AppUtils.getPreference(context, "card_number"))
    }

    @Test
    fun aMissingConsentIsRefused() {
        Robolectric.buildActivity(CardActivity::class.java, plan).use { controller ->
            val screen = controller.setup().get()
            fillCard(screen, "12/30")
            // The click flips the consent box, leaving consent unticked before Pay is clicked.
            screen.binding.cardConsentCheck.performClick()
            screen.binding.btnPay.performClick()
            // The toast is read at once, with no wait, so the refusal has to happen on the click
            // itself, before any request.
            assertEquals(screen.getString(R.string.accept_terms_error), ShadowToast.getTextOfLatestToast())
        }
        assertNull(store.subscriptions[1])
    }

    @Test
    fun aMissingEmailGoesToTheProfileBeforeThePayment() {
        // The stored user has no email, which the payment flow must collect first.
        saveUser(email = null)
        pay("12/30") { screen ->
            assertEquals(screen.getString(R.string.enter_email), screen.binding.tilEmail.error)
            screen.binding.editEmail.setText("dana.levi@example.com")
            screen.binding.btnPay.performClick()
            // After the email is entered, the second click goes on to the payment, which is
            // declined by default, and the email field is hidden.
            assertEquals("The payment was declined by the card issuer.", toast())
            assertEquals(View.GONE, screen.binding.tilEmail.visibility)
        }
        // The entered email reached the server's user record even though the payment was declined.
        assertEquals("dana.levi@example.com", server.state.users.first { it.id == 1 }.email)
    }

    /** Pays with PayPal and follows the checkout page's link as the WebView does; the PayPal screen and the page reached. */
    private fun payByPayPal(check: (PaypalActivity, String) -> Unit) {
        // Picks PayPal by calling the payment-method dropdown's listener directly with position 1,
        // ticks both PayPal checkboxes and submits. The PaypalActivity it starts is then launched
        // from that same intent. Robolectric's WebView records what it is asked to load but
        // fetches nothing, so the test downloads the checkout page, resolves its first href
        // against the page address and fetches that too. Reporting onPageFinished for that second
        // address lets PaypalActivity react to where the flow ended. check gets the activity and
        // the final page's text.
        Robolectric.buildActivity(CardActivity::class.java, plan).use { controller ->
            val screen = controller.setup().get()
            val methods = screen.binding.actPaymentMethod
            methods.onItemClickListener.onItemClick(null, null, 1, 1)
            assertEquals(View.VISIBLE, screen.binding.llPayPal.visibility)
            screen.binding.payPalTermsCheck.performClick()
            screen.binding.payPalConsentCheck.performClick()
            screen.binding.btnPayPal.performClick()
            // Starting PaypalActivity follows the server's reply, so the test waits until a
            // started activity is queued.
            assertTrue(idleMainUntil { shadowOf(screen).peekNextStartedActivity() != null })
            val checkout = shadowOf(screen).nextStartedActivity
            assertEquals(PaypalActivity::class.java.name, checkout.component?.className)
            val link = checkout.getStringExtra("paymentLink")!!
            Robolectric.buildActivity(PaypalActivity::class.java, checkout).use { paypal ->
                val page = paypal.setup().get()
                val web = shadowOf(page.binding.webView)
                assertEquals(link, web.lastLoadedUrl)
                // what the WebView does here: the page, then its PayPal link
                val next = URL(URL(link), Regex("href=\"([^\"]+)\"").find(URL(link).readText())!!.groupValues[1]).toString()
                val text = URL(next).readText()
                web.webViewClient.onPageFinished(page.binding.webView, next)
                check(page, text)
            }
        }
    }

    @Test
    fun payPalOpensTheCheckoutPageAndItsCallbackReturnsThePlan() {
        // With approval on, the PayPal callback page reports approval and the plan is bought.
        store.paymentsApproved = true
        payByPayPal { page, text ->
            assertTrue(text.contains("approved"))
            assertTrue(page.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
            // PaypalActivity hands the plan's amount back in its result intent.
            assertEquals("49", shadowOf(page).resultIntent.getStringExtra("amount"))
        }
        // The subscription records PayPal as its provider, which separates it from a card
        // purchase.
        assertEquals("PayPal", store.subscriptions[1]!!.providerName)
    }

    @Test
    fun aDeclinedPayPalPaymentShowsDeclinedAndBuysNothing() {
        // With approval off, the callback page reports a decline and PaypalActivity stays open.
        payByPayPal { page, text ->
            assertTrue(text.contains("declined"))
            assertFalse(page.isFinishing)
        }
        assertNull(store.subscriptions[1])
    }
}
