/*
 * Collects a plan payment by card or by PayPal and hands the result back to the screen that
 * started it. onInit registers a local broadcast receiver, reads the plan extras from the intent
 * and then wires up the views. A card payment is built by submitPayment, either from the typed
 * fields or from card details stored in preferences, and sent to the payment endpoint. A PayPal
 * payment first asks the same endpoint for a link, then opens PaypalActivity through
 * paypalLauncher. Both paths close this screen with RESULT_OK once they succeed, and progress is
 * shown before each request and hidden in the callback's onComplete.
 */
package com.ralvenix

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityCardBinding
import com.ralvenix.objects.PayPalRes
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/**
 * Screen for paying for a plan, with the payment method chosen from a two-item dropdown: index 0
 * is card and index 1 is PayPal.
 */
class CardActivity : BaseActivity<ActivityCardBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityCardBinding = ActivityCardBinding::inflate

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires; results arrive in onPayPalResult.
     */
    private val paypalLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::onPayPalResult,
    )

    /**
     * Assigned only in onInit; onDestroy unregisters it inside a try, so a receiver that was never
     * assigned just prints the exception.
     */
    private lateinit var commonReceiver: CommonReceiver

    /**
     * Readable from outside but written only by readIntentExtras; it stays "" when the intent has
     * no "frequency" extra.
     */
    var frequency = ""
        private set
    var amount = ""
        private set

    /**
     * Plan sent as "planId" with both card and PayPal requests; stays 0 when the intent has no
     * such extra.
     */
    private var planId = 0

    /**
     * Set in setupViews from the saved user; the "!!" means setup throws if no user is saved.
     */
    lateinit var userRes: UserRes



    /**
     * Builds the screen once from onInit: dropdown, notes, email field, saved-card panel, input
     * formatting, terms links and the four selectable checks.
     */
    private fun setupViews() {
         setToolbarTitle(getString(R.string.payment))

        // The order of this list fixes the positions the click listener below tests: 0 shows the
        // card panel and 1 shows the PayPal panel.
        val items = listOf(getString(R.string.credit_card), getString(R.string.paypal))
        val adapter = ArrayAdapter(currentActivity(), R.layout.dropdown_item, items)
        binding.actPaymentMethod.setAdapter(adapter)



        // Loaded before anything below that reads the user's country code, email or names.
        userRes = AppUtils.getSavedUser(currentActivity())!!

         // Both notes are shown only when the saved country code equals "+48" exactly.
         if (userRes.user.userDetails.countryCode.equals("+48")) {
             binding.tvNote.visibility = View.VISIBLE
             binding.tvNote1.visibility = View.VISIBLE
         } else {
             binding.tvNote.visibility = View.GONE
             binding.tvNote1.visibility = View.GONE
         }


        // The email field is shown only when the user has no email; its visibility later decides
        // both validation and whether onSubmitClicked sends the payment at once.
        if (userRes.user.email.isNullOrEmpty()) {
            binding.tilEmail.visibility = View.VISIBLE
        } else {
            binding.tilEmail.visibility = View.GONE
        }
         // Only a user's pick changes which panel is visible, so the panels start out as the
         // layout sets them.
         binding.actPaymentMethod.onItemClickListener =
            AdapterView.OnItemClickListener { parent, v, position, id ->
            AppLogger.log("position", "$position")
            binding.llPayPal.visibility = if (position == 1) View.VISIBLE else View.GONE
            binding.llCard.visibility = if (position == 0) View.VISIBLE else View.GONE
        }
        // Shows the first item as the current choice; the false argument turns off filtering, so
        // the list doesn't drop down for this programmatic text.
        binding.actPaymentMethod.setText(adapter.getItem(0), false)
        binding.btnPayPal.setOnClickListener(::onPayPalClicked)



        AppUtils.loadSupportIcon(currentActivity(), binding.imgSupport)
        binding.llSupport.setOnClickListener(::openSupport)


        // The saved-card panel appears only when a card number was stored by CardPaymentCallback
        // after an earlier payment with typed details.
        if (AppUtils.getPreference(this,"card_number","").isNotEmpty()) {

             binding.llPreviousCard.visibility = View.VISIBLE
            // The number is stored without spaces, so characters 12 to 15 are the last four digits
            // of a 16-digit card, e.g. "1234567812345678" shows "5678".
            val cardNum = AppUtils.getPreference(this, "card_number", "").substring(12, 16)
            binding.tvCardNumber.text = "X X X X   X X X X   X X X X   $cardNum"
            val expiryDate = AppUtils.getPreference(this,"expiry_date","")
            // The stored value is "YY/MM", so showing part 1 then part 0 gives back the typed
            // order: stored "27/07" displays "Expires 07/27".
            val year=expiryDate.split("/")[1]
            val month=expiryDate.split("/")[0]
            binding.tvExpiry.text = "Expires $year/$month"

             // Saved invoice names win; otherwise the profile names are shown, or the first name
             // alone when there is no last name.
             if (AppUtils.getPreference(this,"invoice_first_name","").isEmpty()) {
                if (userRes.user.lastname != null) {
                    binding.tvInvoiceName.text = "${userRes.user.firstname} ${userRes.user.lastname}"
                } else {
                    binding.tvInvoiceName.text = userRes.user.firstname
                }
            } else {
                binding.tvInvoiceName.text = "${AppUtils.getPreference(this,"invoice_first_name","")} ${AppUtils.getPreference(this,"invoice_last_name","")}"
            }
            binding.btnUseSavedCard.setOnClickListener(::onUseSavedCardClicked)

            binding.imgRemoveCard.setOnClickListener(::onRemoveSavedCardClicked)
        }




        binding.btnPay.setOnClickListener(::onSubmitClicked)


        // Adds the "/" after the month and removes it again on backspace
        binding.editExpiryDate.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Typing the second character of "07" gives length 2 with start 1, so "/" is appended
            // and the cursor moved past it. The setText calls run this listener again, but at
            // length 3 or 1 neither branch matches, so it doesn't loop.
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                val str = s.toString()
                if (str.length == 2 && start == 1) {
                    binding.editExpiryDate.setText("$str/")
                    binding.editExpiryDate.setSelection(str.length + 1)
                } else if (str.length == 2 && before == 1) {
                    val tempStr = str.substring(0, 1)
                    binding.editExpiryDate.setText(tempStr)
                    binding.editExpiryDate.setSelection(tempStr.length)
                }
                binding.tilExpiryDate.isErrorEnabled = false
                binding.tilExpiryDate.error = ""
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Splits the card number into groups of four digits
        binding.editCardNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            private val separator = ' '

            // Changing s here runs this method again; both steps leave a length that is not a
            // multiple of 5, so the repeat does nothing.
            override fun afterTextChanged(s: Editable?) {

                // A length that is a multiple of 5 and ends in a space means backspace just
                // removed the digit after a separator, so the trailing space is removed as well:
                // "1234 " becomes "1234".
                if (s!!.isNotEmpty() && s.length % 5 == 0) {
                    val c: Char = s[s.length - 1]
                    if (separator == c) {
                        s.delete(s.length - 1, s.length)
                    }
                }
                // A fifth character that is a digit gets a space put in front of it, e.g. "12345"
                // becomes "1234 5". Once there are four groups, the split gives 4 parts and no
                // further space is added.
                if (s.isNotEmpty() && s.length % 5 == 0) {
                    val c: Char = s[s.length - 1]
                    if (Character.isDigit(c) &&
                        TextUtils.split(s.toString(), separator.toString()).size <= 3) {
                        s.insert(s.length - 1, separator.toString())
                    }
                }
                binding.tilCardNumber.isErrorEnabled = false
                binding.tilCardNumber.error = ""

            }
        })

        // This and the two name watchers only clear their field's error as soon as the text
        // changes.
        binding.editCVV.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {}

            override fun afterTextChanged(s: Editable?) {
                binding.tilCVV.error = ""
                binding.tilCVV.isErrorEnabled = false
            }
        })

        binding.editFName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                binding.tilFName.error = ""
                binding.tilFName.isErrorEnabled = false
            }
        })

        binding.editLName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                binding.tilLName.error = ""
                binding.tilLName.isErrorEnabled = false
            }
        })
        // The two link ranges are fixed character offsets into the translated terms text, one pair
        // for each of "en", "iw" and "es" plus a fallback. If a string's wording changes its
        // offsets must change with it, and a range past the end makes setSpan throw, which the
        // catch turns into plain text with no links.
        try {
            val ss = SpannableString(getString(R.string.terms_agreement))
            val lang = AppUtils.getLanguage(currentActivity())
            if (lang =="en") {
                // Span type 1 opens the terms page and type 2 the privacy page; LinkSpan picks the
                // language version of each.
                ss.setSpan(LinkSpan(currentActivity(), 1), 9, 23, 0)
                ss.setSpan(LinkSpan(currentActivity(), 2), 28, 46, 0)
            } else if (lang=="iw") {
                ss.setSpan(LinkSpan(currentActivity(), 1), 9, 18, 0)
                ss.setSpan(LinkSpan(currentActivity(),2), 21, 33, 0)
            } else if (lang=="es") {
                ss.setSpan(LinkSpan(currentActivity(), 1), 10, 32, 0)
                ss.setSpan(LinkSpan(currentActivity(), 2), 39, 61, 0)
            }  else {
                ss.setSpan(LinkSpan(currentActivity(), 1), 10, 30, 0)
                ss.setSpan(LinkSpan(currentActivity(), 2), 33, 42, 0)
            }

            // LinkMovementMethod is what passes taps to the ClickableSpans; without it the links
            // are drawn but do nothing.
            binding.tvTerms.movementMethod = LinkMovementMethod.getInstance()
            binding.tvTerms.text = ss
            binding.tvTerms1.movementMethod = LinkMovementMethod.getInstance()
            binding.tvTerms1.text = ss
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // These views act as checkboxes through their selected state, which validateForm and
        // onPayPalClicked read.
        binding.cardTermsCheck.setOnClickListener(::onCardTermsCheckClicked)
        binding.cardConsentCheck.setOnClickListener(::onCardConsentCheckClicked)
        binding.payPalTermsCheck.setOnClickListener(::onPayPalTermsCheckClicked)
        binding.payPalConsentCheck.setOnClickListener(::onPayPalConsentCheckClicked)
    }

    /**
     * Removes every stored card and invoice value and hides the panel; setupViews only shows it
     * again after a new card number is saved.
     */
    private fun clearSavedCard(di: DialogInterface, which: Int) {
        AppUtils.removePreference(this,"card_number")
        AppUtils.removePreference(this,"expiry_date")
        AppUtils.removePreference(this,"cvv")
        AppUtils.removePreference(this,"invoice_first_name")
        AppUtils.removePreference(this,"invoice_last_name")
        binding.llPreviousCard.visibility = View.GONE
    }

    /**
     * true makes submitPayment read the card from preferences instead of the form.
     */
    private fun payWithSavedCard(di: DialogInterface,  which: Int) {
        submitPayment(true)
    }

    /**
     * Asks the payment endpoint for a PayPal link; PayPalCallback opens it and hides the progress
     * shown here.
     */
    private fun payWithPayPal() {
        try {
            showProgress()
            val json = JSONObject()
            json.put("planId", planId)
            json.put("paymentMethod", "PayPal")

            val req = RequestBuilder.build(currentActivity(), json)
            ApiClient.post(currentActivity(), req, ApiEndpoints.getPaymentEndpoint())
                .enqueue(PayPalCallback(currentActivity(), frequency))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onPayPalClicked(view: View) {

        // Both PayPal checks must be selected; the card checks are separate and don't count here.
        if (binding.payPalTermsCheck.isSelected && binding.payPalConsentCheck.isSelected) {
            payWithPayPal()
        } else {
            AppUtils.showToast(this, getString(R.string.accept_terms_error))
        }
    }

    private fun openSupport(view: View) {
         AppUtils.openSupport(currentActivity())
    }

    private fun onUseSavedCardClicked(view: View) {
        showUseSavedCardDialog()
    }

    private fun onRemoveSavedCardClicked(view: View) {
        showClearCardDialog()
    }

    /**
     * When the email field is shown, nothing is sent here. The CommonReceiver sends the payment
     * once an "update_profile" broadcast arrives.
     */
    private fun onSubmitClicked(view: View) {
        if (validateForm()) {
            if (binding.tilEmail.isVisible) {
                val email = binding.editEmail.text.toString().trim()
                requestEmailVerification(email, null)
            } else {
                submitPayment(false)
            }
        }
    }

    /**
     * Each click flips the selected state; the other three check handlers work the same way.
     */
    private fun onCardTermsCheckClicked(view: View) {
        binding.cardTermsCheck.isSelected = !binding.cardTermsCheck.isSelected
    }

    private fun onCardConsentCheckClicked(view: View) {
        binding.cardConsentCheck.isSelected = !binding.cardConsentCheck.isSelected
    }

    private fun onPayPalTermsCheckClicked(view: View) {
        binding.payPalTermsCheck.isSelected = !binding.payPalTermsCheck.isSelected
    }

    private fun onPayPalConsentCheckClicked(view: View) {
        binding.payPalConsentCheck.isSelected = !binding.payPalConsentCheck.isSelected
    }


    /**
     * Copies only the extras that are present, so missing keys keep the defaults. A key that is
     * present with a null string value throws at "!!", and the catch then leaves the rest of the
     * extras unread.
     */
    private fun readIntentExtras() {
        try {
            intent.extras?.let {
                if (it.containsKey("frequency")) {
                    val frequency = intent.getStringExtra("frequency")
                    this@CardActivity.frequency = frequency!!
                }
                if (it.containsKey("amount")) {
                    val amount = intent.getStringExtra("amount")
                    this@CardActivity.amount = amount!!
                }
                if (it.containsKey("planId")) {
                    this@CardActivity.planId = intent.getIntExtra("planId",0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only RESULT_OK with data is passed on, as this screen's result, before it closes. Any other
     * outcome leaves the user on this screen.
     */
    private fun onPayPalResult(it: ActivityResult) {
        if (it.resultCode == Activity.RESULT_OK && it.data != null) {
            setResult(Activity.RESULT_OK, it.data)
            AppUtils.closeActivity(this)
        }
    }

    /**
     * Ends the screen with result code -2; CardPaymentCallback shows this dialog only for error
     * code 307.
     */
    private fun onErrorDialogOk(di: DialogInterface, which: Int) {
        di.dismiss()
        setResult(-2)
        finish()
    }


    /**
     * The receiver is registered before the views exist, and extras are read before setupViews, so
     * planId and amount are set before any button can send a request.
     */
    override fun onInit() {
        val filter = IntentFilter()
        filter.addAction("update_profile")
        commonReceiver = CommonReceiver()
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(commonReceiver, filter)
        setupToolbar()
        readIntentExtras()
        setupViews()
    }

    /**
     * Only the confirm button clears the card; cancel just closes the dialog.
     */
    fun showClearCardDialog() {
        val dialog = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.remove_card_title))
            .setMessage(getString(R.string.remove_card_message))
            .setPositiveButton(getString(R.string.confirm), ::clearSavedCard)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.show()
    }

    /**
     * Confirming pays at once with the stored card, without running validateForm.
     */
    fun showUseSavedCardDialog() {
        val dialog = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.use_saved_card))
            .setMessage(getString(R.string.use_saved_card_message))
            .setPositiveButton(getString(R.string.confirm), ::payWithSavedCard)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.show()
    }


    /**
     * Has no cancel button, so dismissing it with OK always ends the activity through
     * onErrorDialogOk.
     */
    fun showErrorDialog(message: String) {
        val dialog = MaterialAlertDialogBuilder(currentActivity())
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), ::onErrorDialogOk)
            .create()
        dialog.show()
    }



    /**
     * Checks the fields in order and stops at the first failure, so only one error is shown at a
     * time. Email is checked only while its field is visible, and the terms failure shows a toast
     * instead of a field error.
     */
    fun validateForm(): Boolean {
        if (binding.editFName.text?.length == 0) {
            binding.tilFName.isErrorEnabled = true
             binding.tilFName.error = getString(R.string.enter_first_name)
            return false
        }
         if (binding.editLName.text?.length == 0) {
            binding.tilLName.isErrorEnabled = true
             binding.tilLName.error = getString(R.string.enter_last_name)
            return false
        }
        if (binding.tilEmail.isVisible && (binding.editEmail.text?.length == 0)) {
            binding.tilEmail.isErrorEnabled = true
             binding.tilEmail.error = getString(R.string.enter_email)
            return false
         }
        if (binding.tilEmail.isVisible
            && !AppUtils.isValidEmail(AppUtils.textOf(binding.editEmail))
         ) {
            binding.tilEmail.isErrorEnabled = true
            binding.tilEmail.error = getString(R.string.invalid_email)
            return false
        }
        if (binding.editCardNumber.text?.length == 0) {

            binding.tilCardNumber.isErrorEnabled = true
             binding.tilCardNumber.error = getString(R.string.enter_card_number)
            return false
         }

        if (binding.editExpiryDate.text?.length == 0) {
            binding.tilExpiryDate.isErrorEnabled = true
            binding.tilExpiryDate.error = getString(R.string.enter_expiry_date)
            return false
        }
        if (binding.editCVV.text?.length == 0) {
            binding.tilCVV.isErrorEnabled = true
             binding.tilCVV.error = getString(R.string.enter_cvv)
            return false
        }
       // Both card checks must be selected; the PayPal checks don't count here.
       if (!(binding.cardTermsCheck.isSelected && binding.cardConsentCheck.isSelected)) {
           AppUtils.showToast(this, getString(R.string.accept_terms_error))
            return false
        }
        return true
    }


    /**
     * Handles the PayPal link request. Its frequency parameter is used in place of the activity's
     * field, while amount is read from the activity.
     */
    inner class PayPalCallback(
        context: Activity,
         private val frequency: String,
    ) : ApiCallback(context, false) {

        private val activity = context

        override fun onError(response: String, code: Int) {
            AppUtils.showError(this@CardActivity, response)
        }

        override fun onComplete() {
            hideProgress()
        }

        /**
         * An empty body does nothing. Otherwise the link from PayPalRes is opened in
         * PaypalActivity, and its result comes back through paypalLauncher to onPayPalResult.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(response, PayPalRes::class.java)
                    val intent = Intent(activity, PaypalActivity::class.java)
                    intent.putExtra("paymentLink", res.data.paymentLink)
                    intent.putExtra("amount", amount)
                    intent.putExtra("frequency", frequency)
                    paypalLauncher.launch(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles the card request. saveDetails is true when the stored card was used, and false when
     * the form was used, in which case the form is saved on success.
     */
    inner class CardPaymentCallback(
        context: Activity,
        private val saveDetails: Boolean,
    ) : ApiCallback(context, false) {

        /**
         * Code 307 gets a dialog whose OK ends the screen with result -2; other errors are shown
         * and the user can try again.
         */
        override fun onError(response: String, code: Int) {
            if (code == 307) {
                showErrorDialog(AppUtils.getErrorMessage(this@CardActivity, response))
            } else {
                AppUtils.showError(this@CardActivity, response)
            }
        }

        override fun onComplete() {
            hideProgress()
        }

        /**
         * An empty body leaves the screen open. Otherwise the result carries frequency and amount
         * back to the caller.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    // Typed "07/27" is saved as "27/07", the order that setupViews and
                    // submitPayment expect. The number is saved without spaces and the CVV as
                    // typed.
                    if (!saveDetails) {
                        AppUtils.savePreference(this@CardActivity,"card_number", binding.editCardNumber.text.toString().trim().replace(" ", ""))
                        val expiryDate = binding.editExpiryDate.text.toString().trim()
                        val month:String =expiryDate.split("/")[0]
                        val year :String= expiryDate.split("/")[1]
                        AppUtils.savePreference(this@CardActivity,"expiry_date", "$year" + "/" + month)
                        AppUtils.savePreference(this@CardActivity,"cvv", binding.editCVV.text.toString().trim())
                        AppUtils.savePreference(this@CardActivity,"invoice_first_name", binding.editFName.text.toString().trim())
                        AppUtils.savePreference(this@CardActivity,"invoice_last_name", binding.editLName.text.toString().trim())
                    }
                    val intent = Intent()
                        .putExtra("frequency", frequency)
                        .putExtra("amount", amount)
                    setResult(RESULT_OK, intent)
                    AppUtils.closeActivity(this@CardActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unregisters the receiver added in onInit; failures are only printed, so super.onDestroy
     * always runs.
     */
    override fun onDestroy() {
        try {
            LocalBroadcastManager.getInstance(currentActivity())
                .unregisterReceiver(commonReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * On an "update_profile" broadcast, hides the email field and sends the card payment from the
     * form without validating it again.
     */
    inner class CommonReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            try {
                when (intent.action.equals("update_profile", ignoreCase = true)) {
                    true -> {
                        binding.tilEmail.visibility = View.GONE
                        submitPayment(false)
                    }
                    false -> {}
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the card request and sends it to the same endpoint as PayPal, with the method
     * "iCredit".
     */
    fun submitPayment(saveDetails: Boolean) {
        try {
            val title = getString(R.string.processing_payment)
            showProgress()
            val json = JSONObject()
            // The saved path reads everything from preferences; without saved invoice names it
            // uses the profile, and sends the first name as last name when there is no last name.
            if (saveDetails) {
                json.put("CardNum", AppUtils.getPreference(this,"card_number",""))
                val expiryDate = AppUtils.getPreference(this,"expiry_date","")
                 val year=expiryDate.split("/")[1]
                val month=expiryDate.split("/")[0]
                // Stored "27/07" splits into "07" and "27", and month plus year joins them back to
                // "2707", i.e. YYMM.
                val lastDate="$month$year"
                json.put("ExpDate_YYMM",lastDate)
                json.put("CVV2", AppUtils.getPreference(this,"cvv",""))
                if (AppUtils.getPreference(this,"invoice_first_name","").isEmpty()) {
                    json.put("firstName", userRes.user.firstname)
                    if (userRes.user.lastname != null) {
                        json.put("lastName", userRes.user.lastname)
                    } else {
                        json.put("lastName", userRes.user.firstname)
                    }
                } else {
                    json.put("firstName", AppUtils.getPreference(this,"invoice_first_name",""))
                    json.put("lastName", AppUtils.getPreference(this,"invoice_last_name",""))
                }
            } else {
                json.put("CardNum", binding.editCardNumber.text.toString().trim().replace(" ", ""))
                val expiryDate = binding.editExpiryDate.text.toString().trim()
                // Typed "07/27" becomes "27" + "07" = "2707", the same YYMM as the saved path.
                val lastDate =  expiryDate.split("/")[1]+expiryDate.split("/")[0]
                json.put("ExpDate_YYMM",lastDate)
                json.put("CVV2", binding.editCVV.text.toString().trim())
                json.put("firstName", binding.editFName.text.toString().trim())
                json.put("lastName", binding.editLName.text.toString().trim())
            }
            json.put("planId", planId)
            json.put("paymentMethod", "iCredit")

            val req = RequestBuilder.build(currentActivity(), json)
            ApiClient.post(currentActivity(), req, ApiEndpoints.getPaymentEndpoint())
                .enqueue(CardPaymentCallback(currentActivity(), saveDetails))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clickable link in the terms text: spanType 1 opens the terms page and 2 the privacy page.
     * Each has Hebrew ("iw"), Polish ("pl") and default versions, and any other spanType does
     * nothing.
     */
    class LinkSpan(private val activity: Activity, private val spanType: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            val lang = AppUtils.getLanguage(activity)
            if (spanType==1) {
                if (lang=="iw") {
                    AppUtils.openUrl(activity, ApiEndpoints.termsUrlHebrew())
                } else if (lang=="pl") {
                    AppUtils.openUrl(activity, ApiEndpoints.termsUrlPolish())
                } else {
                    AppUtils.openUrl(activity, ApiEndpoints.termsUrl())
                }
            } else if (spanType==2) {
                if (lang=="iw") {
                    AppUtils.openUrl(activity, ApiEndpoints.privacyUrlHebrew())
                } else if (lang=="pl") {
                    AppUtils.openUrl(activity, ApiEndpoints.privacyUrlPolish())
                } else {
                    AppUtils.openUrl(activity, ApiEndpoints.privacyUrl())
                }
            }
        }

        /**
         * Runs after the default link styling, so this color and underline win.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Change color and add underline
            ds.color = ContextCompat.getColor(activity, R.color.link)
            ds.isUnderlineText = true
        }
    }
}
