/*
 * Validates the name and number on the device, then posts the sign-up. The returned user, id and
 * token are saved under the same keys as a login, with loginType OTP and role student, and
 * OTPActivity is opened with the country code and number. isFromDateSelection is read once and
 * passed on to login and OTP, so the booking flow continues after either. The finish receiver
 * lives from onInit to onDestroy, so a later screen can close this one by broadcast.
 */
package com.ralvenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.ralvenix.databinding.ActivitySignupBinding
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

/**
 * Sign-up by phone: a name and a number make an unverified account, saved as the login saves it,
 * and OTPActivity verifies the number. Links to login, password reset and the teacher application.
 * `isFromDateSelection` (booking while logged out) goes on to the next screen; it closes on
 * `finish_signup_activity`.
 */
class SignupActivity : BaseActivity<ActivitySignupBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivitySignupBinding = ActivitySignupBinding::inflate

    /**
     * Read once from the intent, so the login link and the OTP intent pass on the same value.
     */
    private var fromDateSelection = false

    private val finishReceiver = object : BroadcastReceiver() {
        // Closes on any intent delivered, and it is registered only for finish_signup_activity.
        override fun onReceive(context: Context, intent: Intent) = AppUtils.closeActivity(this@SignupActivity)
    }

    override fun onInit() {
        fromDateSelection = intent.getBooleanExtra("isFromDateSelection", false)
        // Goes through LocalBroadcastManager, so only broadcasts sent within this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, IntentFilter("finish_signup_activity"))
        binding.btnSignup.setOnClickListener { if (validate()) signup() }
        binding.tvLogin.setOnClickListener {
            AppUtils.launchActivity(this, Intent(this, LoginActivity::class.java).putExtra("isFromDateSelection", fromDateSelection))
        }
        binding.tvForgotPassword.setOnClickListener {
            AppUtils.launchActivity(this, Intent(this, ForgotPasswordActivity::class.java))
        }
        binding.tvBecomeTeacher.setOnClickListener {
            AppUtils.launchActivity(this, Intent(this, BecomeTeacherActivity::class.java))
        }
    }

    /** The number as typed, as it is checked and sent (as the login sends it). */
    private fun phone() = AppUtils.textOf(binding.editPhone)

    private fun validate(): Boolean {
        // Both errors are cleared first, so a corrected field loses its old message. The name is
        // checked first and returns early, so a bad number's error appears only once a name is
        // given.
        binding.tilFName.error = null
        binding.tilPhone.error = null
        if (AppUtils.textOf(binding.editFName).isEmpty()) {
            binding.tilFName.error = getString(R.string.enter_first_name)
            return false
        }
        val valid = try {
            val util = PhoneNumberUtil.getInstance()
            // Parsed with the picker's region code, so a number typed without a + is read as a
            // national number of that region. A number typed with + is read by its own country
            // code. Text that cannot be parsed throws NumberParseException, which counts as
            // invalid.
            util.isValidNumber(util.parse(phone(), binding.countryCodePicker.selectedCountryNameCode))
        } catch (e: NumberParseException) {
            false
        }
        if (!valid) binding.tilPhone.error = getString(R.string.validation_phone_incorrect)
        return valid
    }

    private fun signup() {
        showProgress()
        // Includes the plus sign, for example "+44". The same string goes to the server and to
        // OTPActivity.
        val countryCode = binding.countryCodePicker.selectedCountryCodeWithPlus
        val params = JSONObject()
            .put("firstName", AppUtils.textOf(binding.editFName))
            .put("lastName", AppUtils.textOf(binding.editLName))
            .put("countryCode", countryCode)
            .put("mobile", phone())
            .put("timezone", AppUtils.getTimeZone())
            .put("language", AppUtils.getLanguage(this))
            .put("referralId", AppUtils.getPreference(this, "referral_id"))
        ApiClient.post(this, RequestBuilder.build(this, params), ApiEndpoints.signup())
            .enqueue(object : ApiCallback(this) {
                override fun onSuccess(response: String) {
                    // Parsed only for the id and token; the raw response itself is what is saved
                    // as user_response.
                    val res = Gson().fromJson(response, UserRes::class.java)
                    AppUtils.savePreference(this@SignupActivity, "user_response", response)
                    AppUtils.savePreference(this@SignupActivity, "userId", res.user.id)
                    AppUtils.savePreference(this@SignupActivity, "token", res.token)
                    AppUtils.savePreference(this@SignupActivity, "loginType", "OTP")
                    AppUtils.savePreference(this@SignupActivity, "role", "student")
                    val intent = Intent(this@SignupActivity, OTPActivity::class.java)
                        .putExtra("countryCode", countryCode)
                        .putExtra("phoneNumber", phone().replaceFirst("^0".toRegex(), ""))
                        .putExtra("isFromDateSelection", fromDateSelection)
                    // This screen stays open behind OTPActivity until finish_signup_activity
                    // closes it.
                    AppUtils.launchActivity(this@SignupActivity, intent)
                }

                override fun onComplete() = hideProgress()
            })
    }

    override fun onDestroy() {
        // Unregisters the receiver before the activity is torn down, so the local manager no
        // longer holds it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver)
        super.onDestroy()
    }
}
