/*
 * Takes the membership screen through buying, pausing, canceling, downgrading and upgrading, and
 * through the prompts after a purchase, all against the backend's membership store. setUp starts
 * the server, gets MembershipEndpoints.Store and logs in a student whose records the tests reach
 * under key 1. Through the store, tests read and edit subscriptions, slots, payments and survey
 * answers directly. open waits until the three plans are listed, most flows then move from dialog
 * to dialog through nextDialog, and several end by opening the home to see how the change shows
 * there.
 */
package com.ralvenix

import adapters.PlanAdapter
import adapters.RemoveSlotsAdapter
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.ralvenix.databinding.ItemPlanBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.MembershipEndpoints

@RunWith(RobolectricTestRunner::class)
class MembershipActivityTest {

    private lateinit var server: BackendServer
    private lateinit var store: MembershipEndpoints.Store

    @Before
    fun setUp() {
        server = TestBackend.start()
        store = MembershipEndpoints.of(server)
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    private fun open(): ActivityController<MembershipActivity> {
        val controller = Robolectric.buildActivity(MembershipActivity::class.java).setup()
        // The plan list fills asynchronously, so all three rows must be bound before row can read
        // any of them.
        assertTrue(idleMainUntil { controller.get().binding.rvPlans.adapter!!.itemCount == 3 })
        return controller
    }

    /** The plan row at [position], laid out. */
    private fun row(activity: MembershipActivity, position: Int): ItemPlanBinding = activity.binding.rvPlans.layOut()
        .let { (it.findViewHolderForAdapterPosition(position) as PlanAdapter.ViewHolder).binding }

    /** Waits for a new dialog after [action], then presses its [button] if given. */
    private fun nextDialog(action: () -> Unit): Dialog {
        // Remembering the dialog shown before the action, and then requiring a different dialog
        // that is showing, keeps an older dialog still on screen from satisfying the wait.
        val before = ShadowDialog.getLatestDialog()
        action()
        assertTrue(idleMainUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } })
        return ShadowDialog.getLatestDialog()
    }

    /** The showing dialog that holds the view [id]. */
    private fun shown(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * The cast means press only works on AlertDialog instances; any other dialog throws
     * ClassCastException.
     */
    private fun press(dialog: Dialog, button: Int) = (dialog as AlertDialog).getButton(button).performClick()

    /** The student's home, once it shows the user. */
    private fun home(check: (MainUserActivity) -> Unit) = Robolectric.buildActivity(MainUserActivity::class.java).use { controller ->
        val activity = controller.setup().get()
        // Waiting for the teacher grid ensures the home has finished its first load before check
        // reads its cards.
        assertTrue(idleMainUntil { activity.coachGridVerticalAdapter.itemCount > 0 })
        check(activity)
    }

    @Test
    fun withoutAMembershipThePlansShowPricedAndBuyingOpensTheCardScreen() {
        // Removing subscription 1 leaves the student with no membership, so the first plan offers
        // Buy at its price.
        store.subscriptions.remove(1)
        open().use { controller ->
            val activity = controller.get()
            val first = row(activity, 0)
            assertEquals("Light", first.tvName.text.toString())
            assertEquals("$49", first.tvPrice.text.toString())
            assertEquals(activity.getString(R.string.buy), first.btnAction.text.toString())
            first.btnAction.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(CardActivity::class.java.name, intent.component?.className)
            assertEquals(1, intent.getIntExtra("planId", 0))
            // The card screen gets the price without its currency sign, so "$49" becomes "49",
            // together with the plan id and the frequency key.
            assertEquals("49", intent.getStringExtra("amount"))
            assertEquals("weekly_1", intent.getStringExtra("frequency"))
        }
    }

    @Test
    fun pausingForTwoMonthsShowsThePausedMembership() {
        open().use { controller ->
            val activity = controller.get()
            // The student's current plan, id 2, sits in row 1, which offers Options instead of
            // Buy.
            assertEquals(activity.getString(R.string.options), row(activity, 1).btnAction.text.toString())
            val sheet = nextDialog { row(activity, 1).btnAction.performClick() }
            val durations = nextDialog { sheet.findViewById<View>(R.id.pauseCard).performClick() }
            // Spinner position 1 is the second choice, which the store later records as two
            // months; once the selection is handled, the message switches to the plural months
            // string.
            durations.findViewById<Spinner>(R.id.durationSpinner).setSelection(1)
            val message = durations.findViewById<TextView>(R.id.pauseMessage)
            assertTrue(idleMainUntil { message.text.toString() == activity.getString(R.string.months) })
            val confirm = nextDialog { press(durations, DialogInterface.BUTTON_POSITIVE) }
            val result = nextDialog { press(confirm, DialogInterface.BUTTON_POSITIVE) }
            // The store already holds two paused months by the time the result dialog appears.
            assertEquals(2, store.subscriptions[1]!!.pausedMonths)
            assertEquals(activity.getString(R.string.success_paused), result.findViewById<TextView>(R.id.title).text.toString())
            press(result, DialogInterface.BUTTON_POSITIVE)
            // Once the result is dismissed, the list reloads and row 1's status starts with
            // "Paused until".
            assertTrue(idleMainUntil { row(activity, 1).tvStatus.text.startsWith("Paused until") })
        }
        // the home no longer offers the next month's sessions nor a renewal date
        home { assertEquals(View.GONE, it.binding.tvRenewDate.visibility) }
    }

    @Test
    fun cancelingWithAReasonCancelsAndOffersThePlansAgain() {
        open().use { controller ->
            val activity = controller.get()
            val sheet = nextDialog { row(activity, 1).btnAction.performClick() }
            val warning = nextDialog { sheet.findViewById<View>(R.id.cancelCard).performClick() }
            // The negative button on the warning goes on to the reason dialog, so here it
            // continues the cancellation.
            val reason = nextDialog { press(warning, DialogInterface.BUTTON_NEGATIVE) }
            // Confirming with an empty reason puts the required error on the field and keeps the
            // dialog open.
            press(reason, DialogInterface.BUTTON_POSITIVE)
            assertEquals(activity.getString(R.string.required), reason.findViewById<EditText>(R.id.introduction).error)
            reason.findViewById<EditText>(R.id.introduction).setText("Too busy this year")
            val confirm = nextDialog { press(reason, DialogInterface.BUTTON_POSITIVE) }
            val result = nextDialog { press(confirm, DialogInterface.BUTTON_POSITIVE) }
            assertEquals("Too busy this year", store.subscriptions[1]!!.canceledReason)
            press(result, DialogInterface.BUTTON_POSITIVE)
            // With the membership canceled, the current plan's row offers Buy again.
            assertTrue(idleMainUntil { row(activity, 1).btnAction.text.toString() == activity.getString(R.string.buy) })
        }
        home { assertEquals(View.GONE, it.binding.tvRenewDate.visibility) }
    }

    @Test
    fun aDowngradeRemovesSlotsWaitsForRenewalAndCanBeCalledOff() {
        open().use { controller ->
            val activity = controller.get()
            // Choosing row 0, the cheaper plan, while on plan 2 opens the downgrade rules.
            val rules = nextDialog { row(activity, 0).btnAction.performClick() }
            assertEquals(activity.getString(R.string.downgrade_membership), rules.findViewById<TextView>(R.id.title).text.toString())
            val slots = nextDialog { press(rules, DialogInterface.BUTTON_POSITIVE) }
            val list = slots.findViewById<RecyclerView>(R.id.recyclerView).layOut()
            // The student has four booked slots to choose from.
            assertEquals(4, list.adapter!!.itemCount)
            (list.findViewHolderForAdapterPosition(0) as RemoveSlotsAdapter.ViewHolder).binding.btnRemove.performClick()
            // After one removal, confirming leaves the dialog open, so the new plan needs more
            // slots removed.
            press(slots, DialogInterface.BUTTON_POSITIVE)
            assertTrue(slots.isShowing)
            // Position 3 still exists after the first removal, so removing marks a slot instead of
            // dropping it from the list; the new layout rebinds the holders.
            list.layOut()
            (list.findViewHolderForAdapterPosition(3) as RemoveSlotsAdapter.ViewHolder).binding.btnRemove.performClick()
            press(slots, DialogInterface.BUTTON_POSITIVE)
            // The second removal lets confirming go through, and the plan change request banner
            // appears.
            assertTrue(idleMainUntil { activity.binding.llPlanChangeRequest.visibility == View.VISIBLE })
            // Slots 102 and 103, the middle two, stay and the other two are gone at once, while
            // the plan id stays 2 until renewal.
            assertEquals(listOf(102, 103), store.slots[1]!!.map { it.id })
            assertEquals(2, store.subscriptions[1]!!.planId)
            assertEquals("Your membership changes to Light", activity.binding.tvNewPlanName.text.toString())
            // Calling off the request hides the banner and clears the pending change in the store.
            activity.binding.btnCancelRequest.performClick()
            assertTrue(idleMainUntil { activity.binding.llPlanChangeRequest.visibility == View.GONE })
            assertNull(store.subscriptions[1]!!.change)
        }
    }

    @Test
    fun anImmediateUpgradeIsDeclinedUnlessPaid() {
        open().use { controller ->
            val activity = controller.get()
            val rules = nextDialog { row(activity, 2).btnAction.performClick() }
            assertEquals(activity.getString(R.string.upgrade_membership), rules.findViewById<TextView>(R.id.title).text.toString())
            // The rules dialog shows the extra cost of the upgrade, $30.
            assertEquals("$30", rules.findViewById<TextView>(R.id.total_cost).text.toString())
            // the filled circle stands beside the choice that is sent: change now, unless renewal is tapped
            fun filled(row: Int) = shadowOf((rules.findViewById<ViewGroup>(row).getChildAt(0) as ImageView).drawable).createdFromResId == R.drawable.ic_check_solid
            assertTrue(filled(R.id.remove_container) && !filled(R.id.retain_container))
            // Tapping renewal moves the filled circle there, and tapping change now moves it back
            // before confirming.
            rules.findViewById<View>(R.id.retain_container).performClick()
            assertTrue(filled(R.id.retain_container) && !filled(R.id.remove_container))
            rules.findViewById<View>(R.id.remove_container).performClick()
            // paymentsApproved is left unset here, so the immediate charge is declined, the toast
            // reports it, and the plan stays 2.
            press(rules, DialogInterface.BUTTON_POSITIVE)
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() != null })
            assertEquals("The payment for the upgrade was declined.", ShadowToast.getTextOfLatestToast())
            assertEquals(2, store.subscriptions[1]!!.planId)
        }
    }

    @Test
    fun aBoughtPlanShowsTheSuccessThenAsksTheSurveyAndTheIntroduction() {
        // With no subscription and no saved introduction, the purchase should end with both the
        // survey and the introduction prompt.
        store.subscriptions.remove(1)
        server.state.accounts[1]!!.remove("introduction")
        open().use { controller ->
            val activity = controller.get()
            row(activity, 0).btnAction.performClick()
            val cardIntent = shadowOf(activity).nextStartedActivity
            // The intent that the membership screen started is handed to a real CardActivity;
            // approving payments first lets the charge succeed.
            store.paymentsApproved = true
            val paid = Robolectric.buildActivity(CardActivity::class.java, cardIntent).use { card ->
                saveUser()
                val screen = card.setup().get()
                fillCard(screen, "12/30")
                screen.binding.btnPay.performClick()
                // Paying finishes the card screen, and its result intent becomes the value of the
                // block.
                assertTrue(idleMainUntil { screen.isFinishing })
                shadowOf(screen).resultIntent
            }
            // receiveResult passes that intent to the membership screen as the RESULT_OK reply to
            // the card request, which brings up the success dialog.
            val success = nextDialog { shadowOf(activity).receiveResult(cardIntent, Activity.RESULT_OK, paid) }
            assertEquals("Thank you! Your membership with 1 sessions a week is active.",
                success.findViewById<TextView>(R.id.success_message).text.toString())
            press(success, DialogInterface.BUTTON_POSITIVE)
            // The survey and the introduction dialogs show together, so shown picks each by a view
            // only it holds.
            assertTrue(idleMainUntil { shown(R.id.autoCompleteIntroduction) != null && shown(R.id.introduction) != null })
            val survey = shown(R.id.autoCompleteIntroduction)!!
            val introduction = shown(R.id.introduction)!!
            introduction.findViewById<EditText>(R.id.introduction).setText("I travel a lot")
            press(introduction, DialogInterface.BUTTON_POSITIVE)
            val reasons = survey.findViewById<MaterialAutoCompleteTextView>(R.id.autoCompleteIntroduction)
            // setText with filtering off sets the label without opening the dropdown, and the item
            // listener is then called directly for position 3, because no real list is tapped.
            reasons.setText("A friend", false)
            reasons.onItemClickListener.onItemClick(null, null, 3, 3)
            // Both answers are sent asynchronously, so the wait covers the survey answer in the
            // store and the introduction on the account.
            assertTrue(idleMainUntil { store.surveyAnswers[1] != null && server.state.accounts[1]!!.has("introduction") })
            assertEquals("FRIEND" to "A friend", store.surveyAnswers[1])
            assertEquals("I travel a lot", server.state.accounts[1]!!["introduction"].asString)
            assertEquals(1, store.subscriptions[1]!!.planId)
        }
        // the home shows the new plan's sessions
        home {
            // The new plan's four sessions show as both the remaining and the total count.
            assertEquals(View.VISIBLE, it.binding.llPaid.visibility)
            assertEquals("4", it.binding.tvRemaining.text.toString())
            assertEquals("4", it.binding.tvTotal.text.toString())
        }
    }
}

/** Fills the card form with a good card, this expiry and both consents. */
fun fillCard(screen: CardActivity, expiry: String) {
    // Fills the card form with fixed holder names, card number and CVV, plus the given expiry.
    screen.binding.editFName.setText("Dana")
    screen.binding.editLName.setText("Levi")
    screen.binding.editCardNumber.setText("4580 1234 5678 9012")
    screen.binding.editExpiryDate.setText(expiry)
    screen.binding.editCVV.setText("123")
    // performClick toggles each checkbox, so fillCard expects both boxes to start unticked; on a
    // form where they are already ticked it would untick them.
    screen.binding.cardTermsCheck.performClick()
    screen.binding.cardConsentCheck.performClick()
}
