/*
 * Checks ChangeCardActivity for user 1, whose subscription already holds a card on file. open
 * waits until the loaded content is shown before any check runs. Each change is submitted,
 * confirmed through the success dialog, then read back from both the screen and the store. A last
 * test shows the no-network dialog when the backend is unreachable.
 */
package com.ralvenix

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import server.MembershipEndpoints

@RunWith(RobolectricTestRunner::class)
class ChangeCardActivityTest {

    private lateinit var store: MembershipEndpoints.Store

    @Before
    fun setUp() {
        // Unlike the card payment tests, user 1's subscription is kept here, since this screen
        // edits it.
        val server: BackendServer = TestBackend.start()
        store = MembershipEndpoints.of(server)
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    private fun open(check: (ChangeCardActivity) -> Unit) {
        Robolectric.buildActivity(ChangeCardActivity::class.java).use { controller ->
            val screen = controller.setup().get()
            // llFullScreen becomes visible only once the subscription has loaded, so checks before
            // this would see empty fields.
            assertTrue(idleMainUntil { screen.binding.llFullScreen.visibility == View.VISIBLE })
            check(screen)
        }
    }

    /**
     * Waits for the success dialog to show, presses OK, then waits until it is gone, so the
     * screen's post-confirm updates have run before the next assertions.
     */
    private fun confirmSuccess() {
        assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleMainUntil { !dialog.isShowing })
    }

    @Test
    fun theCardOnFileShowsAndANewCardReplacesIt() {
        open { screen ->
            assertEquals("X X X X   X X X X   X X X X   1234", screen.binding.tvCardNumber.text.toString())
            assertEquals("Expires 12/28", screen.binding.tvExpiry.text.toString())
            assertEquals("Dana Levi", screen.binding.tvInvoiceName.text.toString())
            // The toggle opens the new-card form, which hides again once the change succeeds.
            screen.binding.btnToggleCard.performClick()
            screen.binding.editCardNumber.setText("4111 1111 1111 9876")
            screen.binding.editExpiryDate.setText("05/29")
            screen.binding.editCVV.setText("321")
            screen.binding.btnSubmitCard.performClick()
            confirmSuccess()
            assertEquals("Expires 05/29", screen.binding.tvExpiry.text.toString())
            assertEquals("X X X X   X X X X   X X X X   9876", screen.binding.tvCardNumber.text.toString())
            assertEquals(View.GONE, screen.binding.llChangeCard.visibility)
        }
        // The typed "05/29" is stored as YYMM, giving "2905".
        assertEquals("2905", store.subscriptions[1]!!.cardDueDate)
    }

    @Test
    fun theInvoiceNameChanges() {
        open { screen ->
            screen.binding.btnToggleName.performClick()
            screen.binding.editFName.setText("Dana")
            screen.binding.editLName.setText("Cohen")
            screen.binding.btnSubmitName.performClick()
            confirmSuccess()
            assertEquals("Dana Cohen", screen.binding.tvInvoiceName.text.toString())
        }
        // Only the last name changes on the server, while the screen shows first and last name
        // joined by a space.
        assertEquals("Cohen", store.subscriptions[1]!!.lastName)
    }

    @Test
    fun withoutANetworkTheScreenSaysSo() {
        // A backend that has been started and then stopped leaves nothing answering, so the
        // screen's load fails.
        TestBackend.start().stop()
        Robolectric.buildActivity(ChangeCardActivity::class.java).use { controller ->
            val screen = controller.setup().get()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            // The alert's message is read from the platform's standard android.R.id.message view.
            val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
            assertEquals(screen.getString(R.string.no_internet), message.toString())
        }
    }
}
