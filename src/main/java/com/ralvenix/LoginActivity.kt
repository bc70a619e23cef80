/*
 * Checks a phone number typed by the user and asks the server to send an OTP to it. If the server
 * returns a non-empty response, it opens OTPActivity. The number is checked with libphonenumber
 * against the country chosen in the picker, then posted to the send-OTP endpoint. SendOtpCallback
 * passes the country code, the number and the flags read from the launching intent on to the next
 * screen. The same leading-zero strip appears in isPhoneValid, requestOtp and SendOtpCallback, so
 * any change to it must be made in all three to keep the checked, sent and forwarded numbers
 * equal. A local receiver registered in onInit and unregistered in onDestroy closes this screen
 * when sign-up finishes.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityLoginBinding
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

class LoginActivity : BaseActivity<ActivityLoginBinding>() {

    /**
     * Assigned in onInit and unregistered in onDestroy. If onInit never ran, the access
     * in onDestroy throws, and that exception is caught there.
     */
    private lateinit var commonReceiver: SignupFinishReceiver
    /**
     * False unless the launching intent carries a true "isFromDateSelection" extra. It is passed
     * unchanged to OTPActivity.
     */
    var fromDateSelection = false
        private set

    override val bindingInflater: (LayoutInflater) -> ActivityLoginBinding = ActivityLoginBinding::inflate

    /**
     * The receiver is created and registered first, so commonReceiver is already assigned before
     * the later setup steps run.
     */
    override fun onInit() {

        val filter = IntentFilter().apply {
            addAction("finish_signup_activity")
        }
        commonReceiver = SignupFinishReceiver()

        // LocalBroadcastManager only delivers intents sent through its own in-process instance, so
        // the finish signal must be sent with LocalBroadcastManager and not with a normal
        // sendBroadcast.
        LocalBroadcastManager
            .getInstance(currentActivity())
            .registerReceiver(
                commonReceiver,
                filter
            )

        readIntentExtras()
        setupToolbar()
        setupListeners()
    }

    private fun readIntentExtras() {
        try {
            val extras = intent.extras
            // When the key is missing the field keeps its false default. getBooleanExtra would
            // also return false if the stored value is not a boolean.
            if (extras != null &&
                extras.containsKey("isFromDateSelection")
            ) {
                fromDateSelection =
                    intent.getBooleanExtra(
                        "isFromDateSelection",
                        false
                    )
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setupListeners() {

        binding.editPhone.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }

                // Any edit clears the message that validatePhoneInput set, so the error shows only
                // until the next keystroke.
                override fun afterTextChanged(
                    s: Editable?
                ) {

                    binding.tilPhone.error = ""
                    binding.tilPhone.isErrorEnabled = false
                }
            }
        )

        binding.btnContinue.setOnClickListener {
            onContinueClicked(it)
        }
    }

    private fun onContinueClicked(view: View) {

        if (validatePhoneInput()) {
            requestOtp()
        }
    }

    /**
     * A failed check puts validation_phone_incorrect on tilPhone and stops the request. requestOtp
     * runs only when this returns true.
     */
    private fun validatePhoneInput(): Boolean {

        if (!isPhoneValid()) {

            binding.tilPhone.isErrorEnabled = true
            binding.tilPhone.error =
                getString(
                    R.string.validation_phone_incorrect
                )

            return false
        }

        return true
    }

    /**
     * Returns false when NumberParseException is thrown. Only the first leading zero is removed: "0501234567"
     * becomes "501234567", and "00123" becomes "0123".
     */
    fun isPhoneValid(): Boolean {

        val util = PhoneNumberUtil.getInstance()

        try {

            var raw =
                binding.editPhone.text.toString().trim()

            // Strip a leading trunk zero before parsing
            raw = raw.replaceFirst(
                "^0".toRegex(),
                ""
            )

            AppLogger.log(
                "normalized",
                raw
            )

            // The picker's two-letter region code is the default region, so input without a
            // leading "+" is read as a national number of that country.
            val parsed = util.parse(
                raw,
                binding.countryCodePicker
                    .selectedCountryNameCode
            )

            // isValidNumber checks the parsed number's length and prefix against that region's
            // numbering data. A number can parse without errors and still fail here.
            return util.isValidNumber(parsed)

        } catch (ex: NumberParseException) {

            // The parse error is only printed. Control then reaches the final return false.
            System.err.println(
                "NumberParseException was thrown: $ex"
            )
        }

        return false
    }

    fun requestOtp() {

        try {

            // The progress shown here is hidden by SendOtpCallback.onComplete.
            showProgress()

            val params = JSONObject()

            // The value sent is the picker's "+code" joined directly to the trimmed input without
            // its trunk zero. Example: "+972" and "0501234567" give "+972501234567".
            params.put(
                "phoneNumber",
                binding.countryCodePicker
                    .selectedCountryCodeWithPlus +
                        binding.editPhone.text
                            .toString()
                            .trim()
                            .replaceFirst("^0".toRegex(), "")
            )

            val request =
                RequestBuilder.build(
                    currentActivity(),
                    params
                )

            // The server's reply is handled by SendOtpCallback, not in this method.
            ApiClient.post(
                currentActivity(),
                request,
                ApiEndpoints.sendOtpCode()
            ).enqueue(
                SendOtpCallback(
                    currentActivity()
                )
            )

        } catch (ex: Exception) {

            ex.printStackTrace()
        }
    }

    /**
     * As an inner class it reads binding and fromDateSelection when the response arrives. If the
     * field is edited while the request is pending, the forwarded phone is the edited text, not
     * the text that was sent.
     */
    inner class SendOtpCallback(

        context: Activity
    ) : ApiCallback(
        context,
        false
    ) {

        override fun onSuccess(
            response: String
        ) {

            try {

                // An empty body does nothing: there is no navigation and no error message.
                if (response.isNotEmpty()) {

                    val intent =
                        Intent(
                            this@LoginActivity,
                            OTPActivity::class.java
                        )

                    intent.putExtra(
                        "isFromDateSelection",
                        fromDateSelection
                    )

                    intent.putExtra(
                        "isFromLogin",
                        true
                    )

                    // The country code and the number are passed as two extras. Joined together,
                    // they match the phoneNumber value that requestOtp sent, as long as the input
                    // has not changed.
                    intent.putExtra(
                        "countryCode",
                        binding.countryCodePicker
                            .selectedCountryCodeWithPlus
                    )

                    val phone =
                        binding.editPhone.text
                            .toString()
                            .trim()
                            .replaceFirst("^0".toRegex(), "")

                    intent.putExtra(
                        "phoneNumber",
                        phone
                    )

                    AppUtils.launchActivity(
                        this@LoginActivity,
                        intent
                    )
                }

            } catch (ex: Exception) {

                ex.printStackTrace()
            }
        }

        /**
         * The server's response string is shown to the user as the error text.
         */
        override fun onError(
            response: String,
            code: Int
        ) {

            AppUtils.showError(
                this@LoginActivity,
                response
            )
        }

        override fun onComplete() {

            hideProgress()
        }
    }

    /**
     * Closes this screen when a "finish_signup_activity" local broadcast arrives.
     */
    inner class SignupFinishReceiver

        : BroadcastReceiver() {

        override fun onReceive(
            context: Context,
            intent: Intent
        ) {

            try {

                // The action is compared ignoring case, and a null action does not match.
                if (
                    "finish_signup_activity"
                        .equals(
                            intent.action,
                            true
                        )
                ) {
                    AppUtils.closeActivity(
                        this@LoginActivity
                    )
                }

            } catch (ex: Exception) {

                ex.printStackTrace()
            }
        }
    }

    /**
     * Unregistering before super.onDestroy stops the receiver from calling closeActivity on an
     * activity that is already destroyed.
     */
    override fun onDestroy() {
        try {
            LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(commonReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }
}
