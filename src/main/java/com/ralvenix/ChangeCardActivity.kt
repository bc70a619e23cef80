/*
 * Lets the user view their current payment card and invoice name, and submit a new card or a new
 * name to the server. onInit builds the screen, and the load callback parses the subscription
 * reply into the shared subscription field and fills the read-only summary. Each submit button
 * runs an emptiness check before posting a JSON request. The update callbacks replace the
 * subscription with the server's reply, store the entered values as preferences and show a success
 * dialog whose Done button clears the inputs, collapses both sections and redraws the summary.
 */
package com.ralvenix

import android.app.Activity
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.ralvenix.objects.SubscriptionDetailRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.ActivityChangeCardBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/**
 * Screen for changing the card and the invoice name; bindingInflater hands BaseActivity the
 * inflate function for this screen's layout binding.
 */
internal class ChangeCardActivity : BaseActivity<ActivityChangeCardBinding>() {

    /**
     * Latest subscription reply from the server; it is null until a load or update succeeds, and
     * showSubscriptionDetails draws nothing while it is null.
     */
    private var subscription: SubscriptionDetailRes? = null
    override val bindingInflater: (LayoutInflater) -> ActivityChangeCardBinding = ActivityChangeCardBinding::inflate

    /**
     * Sets up the toolbar first, then the views; setupViews ends by starting the subscription
     * load, so that request goes out once on init.
     */
    override fun onInit() {
        setupToolbar()
        setupViews()
    }

    private fun setupViews() {
        setToolbarTitle(getString(R.string.change_card_details))
        // The content stays hidden until SubscriptionLoadCallback gets a non-empty reply and makes
        // it visible.
        binding.llFullScreen.visibility = View.GONE
        binding.btnToggleCard.setOnClickListener { view -> toggleCardSection(view) }
        binding.btnToggleName.setOnClickListener { view -> toggleNameSection(view) }
        AppUtils.loadSupportIcon(currentActivity(), binding.imgSupport)
        binding.btnSupport.setOnClickListener { view -> openSupport(view) }
        binding.btnSubmitCard.setOnClickListener { view -> onSubmitCardClicked(view) }
        binding.btnSubmitName.setOnClickListener { view -> onSubmitNameClicked(view) }
        // Adds the "/" after the month while typing and removes it again on backspace
        binding.editExpiryDate.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            // Works in onTextChanged so that start and before can tell typing from deleting.
            // Typing "1" then "2" gives str "12" with start 1, so the text becomes "12/" with the
            // cursor after the slash. That setText fires this listener again with "12/", which
            // matches neither branch. Backspace over the slash of "12/" gives "12" with before 1,
            // so the text drops to "1", which removes the month's second digit as well.
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                val str = charSequence.toString()
                if (str.length == 2 && start == 1) {
                    binding.editExpiryDate.setText("$str/")
                    binding.editExpiryDate.setSelection(str.length + 1)
                } else if (str.length == 2 && before == 1) {
                    val substring = str.substring(0, 1)
                    binding.editExpiryDate.setText(substring)
                    binding.editExpiryDate.setSelection(substring.length)
                }
                // Any edit clears the expiry error that validateCardFields may have set.
                binding.layoutExpiry.isErrorEnabled = false
                binding.layoutExpiry.error = ""
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // Splits the card number into groups of four digits
        binding.editCardNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            private val separator = ' '
            // Runs after each edit and may change the Editable in place, which fires this method
            // again. The checks do nothing on that second pass, because the length is then no
            // longer a multiple of five.
            override fun afterTextChanged(editable: Editable) {
                // A length that is a multiple of five and ends in the separator means the user
                // deleted the digit after a group. For example, "1234 5" becomes "1234 ", and the
                // dangling space is removed to give "1234".
                if (editable.isNotEmpty() && editable.length % 5 == 0 && separator == editable[editable.length - 1]) {
                    editable.delete(editable.length - 1, editable.length)
                }
                // A fifth character that is a digit starts a new group, so "12345" becomes "1234
                // 5". Splitting on the space counts the existing groups. Once there are four, as
                // in "1234 5678 9012 3456" plus another digit, no further separator is added.
                if (editable.isNotEmpty() && editable.length % 5 == 0 && Character.isDigit(editable[editable.length - 1]) && TextUtils.split(editable.toString(), separator.toString()).size <= 3) {
                    editable.insert(editable.length - 1, separator.toString())
                }
                binding.layoutCardNumber.isErrorEnabled = false
                binding.layoutCardNumber.error = ""
            }
        })
        // Typing into the CVV, first-name or last-name field clears only that field's error; these
        // watchers do no formatting.
        binding.editCVV.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                binding.layoutCvv.error = ""
                binding.layoutCvv.isErrorEnabled = false
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.editFName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                binding.layoutFName.error = ""
                binding.layoutFName.isErrorEnabled = false
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.editLName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                binding.layoutLName.error = ""
                binding.layoutLName.isErrorEnabled = false
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        loadSubscriptionDetails()
    }

    /**
     * Opens the card section when it is not VISIBLE and closes it otherwise; setCardSectionVisible
     * also swaps the arrow. The name toggle below works the same way.
     */
    private fun toggleCardSection(view: View?) {
        if (binding.llChangeCard.visibility == View.VISIBLE) {
            setCardSectionVisible(false)
        } else {
            setCardSectionVisible(true)
        }
    }

    private fun toggleNameSection(view: View?) {
        if (binding.llChangeName.visibility == View.VISIBLE) {
            setNameSectionVisible(false)
        } else {
            setNameSectionVisible(true)
        }
    }

    private fun openSupport(view: View?) {
        AppUtils.openSupport(currentActivity())
    }

    /**
     * Posts only when every card field is non-empty; otherwise validateCardFields has already
     * marked the first empty field.
     */
    private fun onSubmitCardClicked(view: View?) {
        if (validateCardFields()) {
            submitCardDetails()
        }
    }

    private fun onSubmitNameClicked(view: View?) {
        if (validateNameFields()) {
            submitNameDetails()
        }
    }

    /**
     * Shows the success dialog after a card/name update
     */
    fun showSuccessDialog(isCardUpdate: Boolean) {
        // Inflated without a parent because setView on the dialog builder supplies the container.
        val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_success, null, false)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        if (isCardUpdate) {
            tvTitle.text = getString(R.string.payment)
            tvMessage.text = getString(R.string.credit_card_correctly_posted_to_the_system)
        } else {
            tvTitle.text = getString(R.string.details)
            tvMessage.text = getString(R.string.change_of_details_correctly_posted_to_the_system)
        }

        // The dialog is not cancellable, so the back key cannot close it. Only Done closes it,
        // which guarantees that onSuccessDialogConfirmed runs.
        val alertDialog = MaterialAlertDialogBuilder(currentActivity())
            .setCancelable(false)
            .setPositiveButton(getString(R.string.done)) { dialog, which -> onSuccessDialogConfirmed(dialog, which) }
            .setView(dialogView)
            .create()

        alertDialog.show()
        alertDialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Runs only from Done. The fields are cleared here, after the update callback has already read
     * them to save the preferences. Both sections then collapse and the summary is redrawn from
     * the subscription the callback stored.
     */
    private fun onSuccessDialogConfirmed(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        clearCardFields()
        refreshAfterChange()
    }

    /**
     * Submits the card detail change to the API
     */
    fun submitCardDetails() {
        try {
            showProgress()
            val requestData = JSONObject()

            val cardNumber = binding.editCardNumber.text.toString().trim()
            // Spaces added by the card-number watcher are stripped, so "1234 5678 9012 3456" is
            // sent as "1234567890123456".
            requestData.put("CardNumber", cardNumber.replace(" ", ""))

            val expiryDate = binding.editExpiryDate.text.toString().trim()
            // Expects the "MM/YY" shape that the expiry watcher builds. "12/25" gives month "12"
            // and year "25", which are sent as "2512" in year-then-month order.
            val month = expiryDate.split("/")[0]
            val year = expiryDate.split("/")[1]
            requestData.put("DueDateYYMM", year + month)

            // RequestBuilder wraps the JSON for the POST, and CardUpdateCallback handles the
            // reply; the progress shown above is hidden in that callback's onComplete.
            val request = RequestBuilder.build(currentActivity(), requestData)
            ApiClient.post(currentActivity(), request, ApiEndpoints.cardUpdateUrl()).enqueue(CardUpdateCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Submits the name detail change to the API
     */
    fun submitNameDetails() {
        try {
            showProgress()
            // Names are trimmed of outer spaces before sending; validateNameFields has already
            // checked that neither raw field is empty.
            val requestData = JSONObject()

            val firstName = binding.editFName.text.toString().trim()
            requestData.put("customerFirstName", firstName)

            val lastName = binding.editLName.text.toString().trim()
            requestData.put("customerLastName", lastName)

            val request = RequestBuilder.build(currentActivity(), requestData)
            ApiClient.post(currentActivity(), request, ApiEndpoints.nameUpdateUrl()).enqueue(NameUpdateCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows or hides the change card details section and updates its arrow
     */
    fun setCardSectionVisible(visible: Boolean) {
        if (visible) {
            binding.llChangeCard.visibility = View.VISIBLE
            // With the app language "iw" the arrow goes in the left drawable slot, otherwise in
            // the right one. The up arrow marks an open section and the down arrow a closed one.
            if (AppUtils.getLanguage(currentActivity()) == "iw") {
                binding.btnToggleCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0)
            } else {
                binding.btnToggleCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_arrow, 0)
            }
        } else {
            binding.llChangeCard.visibility = View.GONE
            if (AppUtils.getLanguage(currentActivity()) == "iw") {
                binding.btnToggleCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0)
            } else {
                binding.btnToggleCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0)
            }
        }
    }

    /**
     * Shows or hides the change name details section and updates its arrow
     */
    fun setNameSectionVisible(visible: Boolean) {
        if (visible) {
            binding.llChangeName.visibility = View.VISIBLE
            // Uses the same arrow placement rule as the card section, applied to the name toggle.
            if (AppUtils.getLanguage(currentActivity()) == "iw") {
                binding.btnToggleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0)
            } else {
                binding.btnToggleName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_arrow, 0)
            }
        } else {
            binding.llChangeName.visibility = View.GONE
            if (AppUtils.getLanguage(currentActivity()) == "iw") {
                binding.btnToggleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0)
            } else {
                binding.btnToggleName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0)
            }
        }
    }

    /**
     * Loads current subscription details from the API
     */
    fun loadSubscriptionDetails() {
        try {
            showProgress()
            // A GET with no body; SubscriptionLoadCallback stores the reply and reveals the
            // screen.
            ApiClient.get(currentActivity(), ApiEndpoints.subscriptionUrl()).enqueue(SubscriptionLoadCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Populates the UI with current subscription card and invoicing details
     */
    fun showSubscriptionDetails() {
        // Does nothing while subscription is null. The masked number keeps characters 12 to 15 of
        // cardNum, so cardNum needs at least 16 characters; for "1234567890123456" the shown tail
        // is "3456".
        subscription?.let { sub ->
            val last4 = "X X X X   X X X X   X X X X   " + sub.response!!.cardNum.substring(12, 16)
            binding.tvCardNumber.text = last4

            val rawExpiry = sub.response!!.cardDueDate
            // cardDueDate is read as month in characters 0-1 and year in characters 2-3, so "0527"
            // shows as "Expires 05/27".
            val month = rawExpiry.substring(0, 2)
            val year = rawExpiry.substring(2, 4)
            binding.tvExpiry.text = "Expires $month/$year"

            val firstName = sub.response!!.customerFirstName
            val lastName = sub.response!!.customerLastName
            binding.tvInvoiceName.text = "$firstName $lastName"
        }
    }

    /**
     * Clears change card/name input fields
     */
    fun clearCardFields() {
        // Setting empty text fires each field's watcher, which also clears any error shown on that
        // field.
        binding.editCardNumber.setText("")
        binding.editExpiryDate.setText("")
        binding.editCVV.setText("")
        binding.editFName.setText("")
        binding.editLName.setText("")
    }

    /**
     * After a successful change operation, reset the section toggles and refresh card display
     */
    fun refreshAfterChange() {
        // Collapses both sections and redraws the summary from the subscription field, which the
        // update callback has just replaced.
        setCardSectionVisible(false)
        setNameSectionVisible(false)
        showSubscriptionDetails()
    }

    /**
     * Replaces the shared subscription; a null argument makes the next showSubscriptionDetails do
     * nothing.
     */
    fun setSubscription(res: SubscriptionDetailRes?) {
        subscription = res
    }

    /**
     * Validates card number, expiry, and CVV input fields
     */
    fun validateCardFields(): Boolean {
        // Checks the card number, then the expiry, then the CVV, and stops at the first empty one,
        // so only one error shows at a time.
        if (binding.editCardNumber.text.toString().isEmpty()) {
            binding.layoutCardNumber.isErrorEnabled = true
            binding.layoutCardNumber.error = getString(R.string.enter_card_number)
            return false
        }
        if (binding.editExpiryDate.text.toString().isEmpty()) {
            binding.layoutExpiry.isErrorEnabled = true
            binding.layoutExpiry.error = getString(R.string.enter_expiry_date)
            return false
        }
        if (binding.editCVV.text.toString().isEmpty()) {
            binding.layoutCvv.isErrorEnabled = true
            binding.layoutCvv.error = getString(R.string.enter_cvv)
            return false
        }
        return true
    }

    /**
     * Validates first-name and last-name input fields
     */
    fun validateNameFields(): Boolean {
        // Checks the first name before the last name, and only the first empty one gets an error.
        if (binding.editFName.text.toString().isEmpty()) {
            binding.layoutFName.isErrorEnabled = true
            binding.layoutFName.error = getString(R.string.enter_first_name)
            return false
        }
        if (binding.editLName.text.toString().isEmpty()) {
            binding.layoutLName.isErrorEnabled = true
            binding.layoutLName.error = getString(R.string.enter_last_name)
            return false
        }
        return true
    }

    /**
     * Handles the card update reply; its onComplete hides the progress that submitCardDetails
     * showed.
     */
    inner class CardUpdateCallback internal constructor(context: Activity) : ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    // An empty reply skips everything, including the success dialog. Otherwise the
                    // reply is parsed as a SubscriptionDetailRes and becomes the subscription
                    // shown after Done.
                    this@ChangeCardActivity.setSubscription(Gson().fromJson(response, SubscriptionDetailRes::class.java))

                    // The values saved below are read back from the input fields. Those fields
                    // still hold what was sent, because they are cleared only when Done is
                    // pressed.
                    val cardNumberCleaned = binding.editCardNumber.text.toString().trim().replace(" ", "")
                    AppUtils.savePreference(this@ChangeCardActivity, "card_number", cardNumberCleaned)

                    val rawExpiry = binding.editExpiryDate.text.toString().trim()
                    val month = rawExpiry.split("/")[0]
                    val year = rawExpiry.split("/")[1]
                    // Saved in year-then-month order with a slash, so "12/25" is stored as
                    // "25/12".
                    AppUtils.savePreference(this@ChangeCardActivity, "expiry_date", "$year/$month")

                    val cvv = binding.editCVV.text.toString().trim()
                    AppUtils.savePreference(this@ChangeCardActivity, "cvv", cvv)

                    // Any exception while parsing or saving is caught below, and then the dialog
                    // is not shown.
                    this@ChangeCardActivity.showSuccessDialog(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onNoNetwork() {
            this@ChangeCardActivity.showNoNetwork()
        }

        override fun onComplete() {
            hideProgress()
        }

        override fun onError(str: String, statusCode: Int) {
        }
    }

    /**
     * Handles the name update reply the same way as CardUpdateCallback, but saves the first and
     * last names instead of card data.
     */
    inner class NameUpdateCallback internal constructor(context: Activity) : ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    this@ChangeCardActivity.setSubscription(Gson().fromJson(response, SubscriptionDetailRes::class.java))

                    val firstName = binding.editFName.text.toString().trim()
                    AppUtils.savePreference(this@ChangeCardActivity, "invoice_first_name", firstName)

                    val lastName = binding.editLName.text.toString().trim()
                    AppUtils.savePreference(this@ChangeCardActivity, "invoice_last_name", lastName)

                    // Passing false selects the details title and message in showSuccessDialog.
                    this@ChangeCardActivity.showSuccessDialog(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onNoNetwork() {
            this@ChangeCardActivity.showNoNetwork()
        }

        override fun onComplete() {
            hideProgress()
        }

        override fun onError(str: String, statusCode: Int) {
        }
    }

    /**
     * Handles the initial subscription load started from setupViews.
     */
    inner class SubscriptionLoadCallback internal constructor(context: Activity) : ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    this@ChangeCardActivity.setSubscription(Gson().fromJson(response, SubscriptionDetailRes::class.java))
                    // The screen hidden in setupViews is revealed only on a non-empty reply that
                    // parsed without an exception.
                    binding.llFullScreen.visibility = View.VISIBLE
                    this@ChangeCardActivity.showSubscriptionDetails()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onNoNetwork() {
            this@ChangeCardActivity.showNoNetwork()
        }

        override fun onComplete() {
            hideProgress()
        }

        override fun onError(str: String, statusCode: Int) {
        }
    }
}
