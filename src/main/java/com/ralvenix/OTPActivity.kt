/*
 * Verifies a phone number with a six-digit code. Intent extras choose between a login flow and a
 * signup flow, and they supply the number. For +972 numbers, an SMSBroadcastReceiver delivers the
 * code directly. For other numbers, SmsReceiver launches the SMS consent screen through
 * resultLauncher, and onSmsResult pulls the code from the message. Every route, whether an
 * automatic fill or the verify button, leads to submitOtp (login) or verifyOtpCode (signup), and
 * their callbacks save the session and pick the next screen by role. countryCode and phoneNumber
 * are shared by every request and change only through VerifyPhoneCallback, while countdownMillis
 * is shared by sendOtp, startResendTimer and timerRunnable.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityOtpBinding
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.hbb20.CountryCodePicker
import com.ralvenix.objects.Res
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.utils.SMSBroadcastReceiver
import org.json.JSONObject
import java.util.regex.Pattern

class OTPActivity : BaseActivity<ActivityOtpBinding>() {
    // === Properties ===
    override val bindingInflater: (LayoutInflater) -> ActivityOtpBinding = ActivityOtpBinding::inflate

    /**
     * Milliseconds left on the resend countdown. resetCountdown sets it to 30000, and each
     * timerRunnable tick takes 1000 away.
     */
    var countdownMillis = 0L

    /**
     * Starts true, and ResendOtpCallback sets it false after its first success. So the first
     * send-code response shows no toast and every later one (a resend or a send after changing the
     * number) does.
     */
    var isShowMessages = true
    /**
     * Holds the dialling code with its plus sign. Requests send countryCode + phoneNumber, e.g.
     * "+44" and "7000" become "+447000", while the description drops the plus and shows "447000".
     */
    var countryCode = ""
    var phoneNumber = ""
    /**
     * When true, no code is requested on open, the change-number link is hidden, back stays
     * enabled and codes go to the login endpoint. When false, the signup endpoint is used.
     */
    var isFromLogin: Boolean = false
        private set
    /**
     * Only the student branches read this. When true, a successful check just closes this screen
     * instead of launching MainUserActivity.
     */
    var isFromDateSelection: Boolean = false
        private set
    /**
     * setupViews initialises only one of these two receivers, chosen by countryCode, so onDestroy
     * checks isInitialized before unregistering either.
     */
    lateinit var smsVerificationReceiver: SmsReceiver
    lateinit var smsBroadcastReceiver: SMSBroadcastReceiver
    /**
     * Bound to the looper of the thread that builds the activity, so timerRunnable's view updates
     * run on that thread. The !! throws if that thread has no looper.
     */
    val handler: Handler = Handler(Looper.myLooper()!!)


    // === Lifecycle Methods ===
    override fun onInit() {
        // Must run first, because setupViews reads countryCode, phoneNumber and isFromLogin.
        readIntentExtras()
        setupViews()
    }

    override fun onDestroy() {
        // Removing timerRunnable stops further ticks that would write to the views after destroy.
        // The catch makes sure super.onDestroy still runs if unregistering throws.
        try {
            if (::smsBroadcastReceiver.isInitialized) {
                unregisterReceiver(smsBroadcastReceiver)
            }
            if (::smsVerificationReceiver.isInitialized) {
                unregisterReceiver(smsVerificationReceiver)
            }
            handler.removeCallbacks(timerRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    // === View Setup Methods ===
    private fun setupViews() {
        binding.tvDescription.text = String.format(
            getString(R.string.otp_description_format),
            countryCode.replace("+", "") + phoneNumber
        )
        binding.tvChangeNumber.setOnClickListener { onChangeNumberClick(this@OTPActivity, it) }
        // Starts the Retriever or the consent API using the same +972 test as the receiver choice
        // below, so the API and the receiver always match.
        startSmsRetriever()
        val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        // +972 numbers are read by the SMS Retriever, all others through the user consent flow
        if (countryCode == "+972") {
            smsBroadcastReceiver = SMSBroadcastReceiver()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The permission argument accepts broadcasts only from senders holding the Play
                // services SEND permission. The overload with a flags argument is used only on API
                // 33 and above.
                registerReceiver(
                    smsBroadcastReceiver,
                    intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND",
                    null,
                    RECEIVER_EXPORTED
                )
            } else {
                registerReceiver(
                    smsBroadcastReceiver,
                    intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND",
                    null
                )
            }
            // Puts the code in the field, which also fires the TextWatcher and enables the button,
            // and then submits at once through the same branch as the verify button.
            smsBroadcastReceiver.setOtpListener(object : SMSBroadcastReceiver.OtpListener {
                override fun onOtpReceived(otp: String) {
                    if (otp.isNotEmpty()) {
                        binding.otpView.setText(otp)
                        if (isFromLogin) {
                            submitOtp()
                        } else {
                            verifyOtpCode()
                        }
                    }
                }

                override fun onSmsTimeout() {

                }
            })
        } else {
            // resultLauncher is declared further down, but as a property initializer it is
            // registered when the activity is constructed. That is before onInit() runs, so it
            // is set by this point, and registerForActivityResult has been called before the
            // activity is started.
            smsVerificationReceiver = SmsReceiver(resultLauncher)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    smsVerificationReceiver,
                    intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND",
                    null,
                    RECEIVER_EXPORTED
                )
            } else {
                registerReceiver(
                    smsVerificationReceiver,
                    intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND",
                    null
                )
            }
        }
        // In the signup flow the first code is requested here, and its response starts the resend
        // countdown.
        if (!isFromLogin)
            sendOtp()
        binding.otpView.requestFocus()
        binding.otpView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The button is enabled only at exactly six characters, so a 5- or 7-character
                // entry keeps it disabled.
                binding.btnVerify.isEnabled = s.toString().length == 6
            }
        })
        binding.btnVerify.setOnClickListener { onVerifyClick(this@OTPActivity, it) }

        binding.tvResend.setOnClickListener { onResendClick(this@OTPActivity, it) }

        // Hide or show the "change number" option based on the origin of navigation
        binding.tvChangeNumber.visibility =
            if (isFromLogin) View.GONE else View.VISIBLE

        // Add a back press callback to disable the back button if not from login
        if (!isFromLogin) {
            onBackPressedDispatcher.addCallback(
                this, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // Disable back press to prevent navigation away
                    }
                })
        }
    }

    // === Dialogs & Number Management ===
    private fun onChangeNumberClick(activity: OTPActivity, view: View) {
        activity.showChangeNumberDialog()
    }

    // === OTP & Verification Methods ===
    private fun onVerifyClick(activity: OTPActivity, view: View) {
        // Hides the keyboard and then sends the code to the same login or signup request that the
        // automatic SMS paths use.
        AppUtils.hideKeyboard(activity, activity.binding.otpView)
        if (activity.isFromLogin) {
            activity.submitOtp()
        } else {
            activity.verifyOtpCode()
        }
    }

    private fun onResendClick(activity: OTPActivity, view: View) {
        activity.sendOtp()
    }

    private fun readIntentExtras() {
        // Each key is read only if present, so missing keys keep their defaults. Keys are read in
        // order, so an exception stops the later keys from being read and is only printed.
        try {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("isFromLogin"))
                    isFromLogin = intent.getBooleanExtra("isFromLogin", false)
                if (intent.extras!!.containsKey("isFromDateSelection"))
                    isFromDateSelection = intent.getBooleanExtra("isFromDateSelection", false)
                if (intent.extras!!.containsKey("phoneNumber"))
                    phoneNumber = intent.getStringExtra("phoneNumber")!!
                if (intent.extras!!.containsKey("countryCode"))
                    countryCode = intent.getStringExtra("countryCode")!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a JSON login request built from the device details, the full number and the trimmed
     * code. appsflyerId is added only when AppsFlyer returns an id. LoginCallback hides the
     * progress shown here.
     */
    private fun submitOtp() {
        try {
            showProgress()
            val params = JSONObject().apply {
                put("deviceType", "android")
                put("deviceToken", AppUtils.getPreference(this@OTPActivity, "deviceToken"))
                put("deviceId", AppUtils.getDeviceId(currentActivity()))
                put("loginType", "OTP")
                put("timezone", AppUtils.getTimeZone())
                put("language", AppUtils.getLanguage(currentActivity()))
                put("mobile", countryCode + phoneNumber)
                put("code", binding.otpView.text.toString().trim())
                val appsFlyerUID =
                    AppsFlyerLib.getInstance().getAppsFlyerUID(currentActivity())
                if (appsFlyerUID != null) {
                    put("appsflyerId", appsFlyerUID)
                }
                put("OSVersion", Build.VERSION.SDK_INT.toString())
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
            }
            val req = RequestBuilder.build(currentActivity(), params)
            val call = ApiClient.post(currentActivity(), req, ApiEndpoints.loginOtp())
            call.enqueue(LoginCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs when the consent screen returns. RESULT_OK with data means the user allowed the message
     * to be read. The first run of six digits becomes the code, e.g. "Your code is 482913." gives
     * "482913". In a longer digit run, only its first six digits are taken.
     */
    private fun onSmsResult(activity: OTPActivity, result: ActivityResult) {
        if (result.resultCode == RESULT_OK && result.data != null) {
            val message = result.data!!.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
            if (message != null) {
                AppLogger.log("message", message)
                val pattern = Pattern.compile("(\\d{6})")
                val matcher = pattern.matcher(message)
                if (matcher.find()) {
                    val otp = matcher.group(0)
                    if (!otp.isNullOrEmpty()) {
                        activity.binding.otpView.setText(otp)
                        if (activity.isFromLogin) {
                            activity.submitOtp()
                        } else {
                            activity.verifyOtpCode()
                        }
                    }
                }
            }
        }
    }

    private fun onCountrySelected(
        activity: OTPActivity,
        codePicker: CountryCodePicker,
        editText: EditText,
        bottomSheetDialog: BottomSheetDialog,
        view: View
    ) {
        // selectedCountryNameCode is a region code, not a dialling code, and isValidPhoneNumber
        // parses with it. A valid number has one leading zero removed, e.g. "07000" becomes
        // "7000". The sheet closes only on success; otherwise it stays open and shows the error.
        if (activity.isValidPhoneNumber(
                codePicker.selectedCountryNameCode,
                editText.text.toString().trim()
            )
        ) {
            activity.updateNumber(
                codePicker.selectedCountryCodeWithPlus,
                editText.text.toString().trim()
                    .replaceFirst("^0".toRegex(), "")
            )
            bottomSheetDialog.dismiss()
        } else {
            editText.error = activity.getString(R.string.invalid_phone_number)
            editText.requestFocus()
        }
    }

    private fun configureBottomSheet(di: DialogInterface) {
        // Runs from the show listener, once the sheet has been laid out and has a height. Setting
        // peekHeight to that full height makes the collapsed state show the whole sheet, and
        // requestLayout on the coordinator's parent applies it.
        val dialog = di as BottomSheetDialog
        val bottomSheet =
            dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
        val parent = bottomSheet!!.parent as CoordinatorLayout
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.peekHeight = bottomSheet.height
        parent.parent.requestLayout()
    }

    // === SMS Retriever Methods ===
    private fun startSmsRetriever() {
        // startSmsRetriever waits for a message in the Retriever format. startSmsUserConsent with
        // a null sender accepts a message from any sender and leads to the consent flow that
        // SmsReceiver handles.
        val client = SmsRetriever.getClient(this)
        val task: Task<Void>
        if (countryCode == "+972") {
            task = client.startSmsRetriever()
        } else {
            task = client.startSmsUserConsent(null)
        }
        // Success is only logged and failure only printed, with no retry, so the code can still be
        // typed by hand.
        task.addOnSuccessListener { onRetrieverSuccess(it) }
        task.addOnFailureListener { e -> e.printStackTrace() }
    }

    private fun onRetrieverSuccess(unused: Void?) {
        AppLogger.log("success", "called")
    }

    // === Internal Callbacks & Helpers ===
    private fun updateNumber(countryCode: String, phoneNumber: String) {
        // Unlike the JSON requests, this sends a form body with the code and the number as
        // separate fields. The new values go to the callback, so the activity keeps the old number
        // until the server accepts the new one.
        try {
            showProgress()
            val builder = RequestBuilder.formBuilder(currentActivity())
            builder.add("countryCode", countryCode)
            builder.add("mobile", phoneNumber)
            val req = builder.build()
            val call = ApiClient.post(currentActivity(), req, ApiEndpoints.verifyPhoneNumber())
            call.enqueue(VerifyPhoneCallback(currentActivity(), countryCode, phoneNumber))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acts only on a non-empty response. It then adopts the new number, clears the typed code,
     * stores the response as user_response, redraws the description and requests a code for the
     * new number.
     */
    inner class VerifyPhoneCallback(
        context: Activity,
        private var newCountryCode: String,
        private var newPhoneNumber: String
    ) : ApiCallback(context) {
        override fun onSuccess(result: String) {
            try {
                if (result.isNotEmpty()) {
                    this@OTPActivity.phoneNumber = newPhoneNumber
                    this@OTPActivity.countryCode = newCountryCode
                    binding.otpView.setText("")
                    AppUtils.savePreference(this@OTPActivity, "user_response", result)
                    binding.tvDescription.text = String.format(
                        getString(R.string.otp_description_format),
                        this@OTPActivity.countryCode.replace("+", "") + this@OTPActivity.phoneNumber
                    )
                    sendOtp()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(result: String, errorCode: Int) {
        }

        override fun onComplete() {
            // Hides the progress shown by updateNumber. The sendOtp call in onSuccess shows
            // progress again for its own request.
            hideProgress()
        }
    }

    // === Status Receiver ===
    class SmsReceiver(private var resultLauncher: ActivityResultLauncher<Intent>) :
        BroadcastReceiver() {
        /**
         * A nested class, not an inner one, so it holds only the launcher and no reference to the
         * activity. On SUCCESS it launches the consent intent, and the result comes back through
         * resultLauncher to onSmsResult.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED" == intent.action) {
                val extras = intent.extras
                val status = extras?.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS") as Status
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get consent intent
                        val consentIntent =
                            extras!!.getParcelable<Intent>("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT")
                        try {
                            // Start activity to show consent dialog to user
                            resultLauncher.launch(consentIntent!!)

                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }

                    CommonStatusCodes.TIMEOUT -> {}
                    else -> {}
                }
            }
        }
    }

    inner class ResendOtpCallback(context: Activity) : ApiCallback(context) {
        /**
         * The body is read only to get its message for the toast. The resend countdown starts only
         * after a non-empty success, so the resend link stays as it was after an error or an empty
         * response.
         */
        override fun onSuccess(result: String) {
            try {
                if (result.isNotEmpty()) {
                    val res = Gson().fromJson(
                        result,
                        Res::class.java
                    )
                    if (!isShowMessages)
                        AppUtils.showToast(this@OTPActivity, res.message)
                    isShowMessages = false
                    startResendTimer()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(result: String, errorCode: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    inner class LoginCallback(context: Activity) : ApiCallback(context) {
        /**
         * Tells a signup screen to finish, stores the raw response, the id, the token and
         * loginType, and then derives the role. Roles named [student, teacher] give "teacher", and
         * any list with no "teacher" gives "student". Students go to MainUserActivity unless
         * isFromDateSelection, where this screen only closes. Teachers go to BioActivity while
         * their bio is empty, otherwise to MainTeacherActivity.
         */
        override fun onSuccess(result: String) {
            try {
                if (result.isNotEmpty()) {
                    val res = Gson().fromJson(
                        result,
                        UserRes::class.java
                    )
                    LocalBroadcastManager.getInstance(this@OTPActivity).sendBroadcast(Intent("finish_signup_activity"))
                    AppUtils.savePreference(this@OTPActivity, "user_response", result)
                    AppUtils.savePreference(this@OTPActivity, "userId", res.user.id)
                    AppUtils.savePreference(this@OTPActivity, "token", res.token)
                    AppUtils.savePreference(this@OTPActivity, "loginType", "OTP")
                    val role = if (res.user.role!!.any { it.name == "teacher" }) "teacher" else "student"
                    AppUtils.savePreference(this@OTPActivity, "role", role)
                    if (role == "student") {
                        LocalBroadcastManager.getInstance(this@OTPActivity).sendBroadcast(Intent("update_profile"))
                        if (isFromDateSelection) {
                            AppUtils.closeActivity(this@OTPActivity)
                            return
                        }
                        val i = Intent(this@OTPActivity, MainUserActivity::class.java)
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainUserActivity and clears
                        // the screens above it, instead of stacking a new copy.
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this@OTPActivity, i)
                        AppUtils.closeActivity(this@OTPActivity)
                    } else {
                        // Teachers get a finish_activity broadcast in addition to the
                        // finish_signup_activity one sent above, and it is sent before either
                        // teacher screen launches.
                        LocalBroadcastManager.getInstance(this@OTPActivity).sendBroadcast(Intent("finish_activity"))
                        if (res.user.teacherOptions.bio.isNullOrEmpty()) {
                            val i = Intent(this@OTPActivity, BioActivity::class.java)
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            AppUtils.launchActivity(this@OTPActivity, i)
                            AppUtils.closeActivity(this@OTPActivity)
                            return
                        }
                        val i = Intent(this@OTPActivity, MainTeacherActivity::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this@OTPActivity, i)
                        AppUtils.closeActivity(this@OTPActivity)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(result: String, errorCode: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    inner class SignupCallback(context: Activity) : ApiCallback(context) {
        /**
         * The response body is checked only for being non-empty. The saved user is loaded, marked
         * isPhoneVerified = 1 and saved again, so later reads of user_response see the verified
         * state.
         */
        override fun onSuccess(result: String) {
            try {
                if (result.isNotEmpty()) {
                    var res = AppUtils.getSavedUser(this@OTPActivity)!!
                    res.user.isPhoneVerified = 1
                    AppUtils.savePreference(
                        this@OTPActivity, "user_response",
                        Gson().toJson(res)
                    )
                    LocalBroadcastManager.getInstance(this@OTPActivity).sendBroadcast(Intent("finish_signup_activity"))
                    // An incomplete profile goes straight to BioActivity, so the sign_up analytics
                    // and the update_profile broadcast below happen only for users whose profile
                    // is already complete.
                    if (!AppUtils.isProfileComplete(this@OTPActivity)) {
                        val i = Intent(this@OTPActivity, BioActivity::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this@OTPActivity, i)
                        AppUtils.closeActivity(this@OTPActivity)
                        return
                    }
                    // The same role, id and loginType preference go to AppsFlyer as a map and to
                    // Firebase and the Facebook logger as a Bundle. The Bundle needs the id as a
                    // string.
                    val ev = HashMap<String, Any>()
                    ev["user_role"] = "Student"
                    ev["user_id"] = res.user.id
                    ev["method"] = AppUtils.getPreference(this@OTPActivity, "loginType")
                    AppsFlyerLib.getInstance().logEvent(this@OTPActivity, "sign_up", ev)
                    val bundle = Bundle()
                    bundle.putString("user_role", "Student")
                    bundle.putString("user_id", res.user.id.toString())
                    bundle.putString("method", AppUtils.getPreference(this@OTPActivity, "loginType"))
                    FirebaseAnalytics.getInstance(this@OTPActivity)
                        .logEvent("sign_up", bundle)
                    AppEventsLogger.newLogger(this@OTPActivity)
                        .logEvent("Subscribe", bundle)
                    LocalBroadcastManager.getInstance(this@OTPActivity).sendBroadcast(Intent("update_profile"))
                    if (isFromDateSelection) {
                        AppUtils.closeActivity(this@OTPActivity)
                        return
                    }
                    val i = Intent(this@OTPActivity, MainUserActivity::class.java)
                    // The extra is set only on the signup route to MainUserActivity;
                    // LoginCallback's student route does not set it.
                    i.putExtra("needToNavigateBook", true)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    AppUtils.launchActivity(this@OTPActivity, i)
                    AppUtils.closeActivity(this@OTPActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        override fun onError(result: String, errorCode: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    // === ActivityResultLauncher ===
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult -> onSmsResult(this, result) }

    fun isValidPhoneNumber(countryCode: String, phoneNumber: String): Boolean {
        // The countryCode argument is a region code, e.g. "GB". A number that cannot be parsed
        // prints the error and gives false, the same result as a parsed but invalid number.
        val phoneUtil = PhoneNumberUtil.getInstance()
        try {
            val numberProto = phoneUtil.parse(phoneNumber, countryCode)
            return phoneUtil.isValidNumber(numberProto)
        } catch (e: NumberParseException) {
            System.err.println("NumberParseException was thrown: $e")
        }
        return false
    }

    // === Resend Timer & Handler ===
    fun cancelResendTimer() {
        handler.removeCallbacks(timerRunnable)
    }

    fun sendOtp() {
        try {
            // The countdown is reset before the request, and startResendTimer resets it again
            // after a successful response. JSON sends the number under "phoneNumber", whereas the
            // login request uses "mobile".
            resetCountdown()
            showProgress()
            val jsonObject = JSONObject()
            jsonObject.put("phoneNumber", countryCode + phoneNumber)
            val req = RequestBuilder.build(currentActivity(), jsonObject)
            val call = ApiClient.post(currentActivity(), req, ApiEndpoints.sendOtpCode())
            call.enqueue(ResendOtpCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun resetCountdown() {
        // A 30-second window. With one tick per second, the link shows 29 down to 1 and turns
        // active on the next tick.
        countdownMillis = 30000L
    }

    fun showChangeNumberDialog() {
        val bottomSheetDialog =
            BottomSheetDialog(this)
        // Inflated with no parent, and the dialog's content view sets its layout. The confirm
        // button sends the picker and the field to onCountrySelected, which decides whether the
        // dialog closes.
        val dialogView = layoutInflater.inflate(R.layout.bottom_sheet_change_number, null)
        val btnConfirm: MaterialButton = dialogView.findViewById(R.id.btnSubmit)
        val codePicker: CountryCodePicker = dialogView.findViewById(R.id.countryCodePicker)
        val editText: EditText = dialogView.findViewById(R.id.etPhoneNumber)
        btnConfirm.setOnClickListener { view ->
            onCountrySelected(
                this@OTPActivity,
                codePicker, editText, bottomSheetDialog, view
            )
        }
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.setOnShowListener { di: DialogInterface ->
            configureBottomSheet(di)
        }
        bottomSheetDialog.show()
    }

    fun startResendTimer() {
        // Cancelling first keeps only one tick chain. With two chains, countdownMillis would fall
        // 2000 each second.
        cancelResendTimer()
        resetCountdown()
        // post runs the first tick without delay, so the link shows the countdown right after a
        // successful send.
        handler.post(timerRunnable)
    }

    fun verifyOtpCode() {
        // Sends the signup check with the full number and the trimmed code to the signup endpoint.
        // SignupCallback hides the progress.
        try {
            showProgress()
            val jsonObject = JSONObject()
            jsonObject.put("phoneNumber", countryCode + phoneNumber)
            jsonObject.put("code", binding.otpView.text.toString().trim())
            val req = RequestBuilder.build(currentActivity(), jsonObject)
            val call = ApiClient.post(currentActivity(), req, ApiEndpoints.signupOtp())
            call.enqueue(SignupCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // Subtracts before testing. From 30000, the first tick gives 29000 and shows "29" with
            // the link disabled. At 1000 it reaches 0, so the link turns active with the resend
            // text and no further tick is posted.
            countdownMillis -= 1000
            if (countdownMillis > 0) {
                binding.tvResend.isEnabled = false
                binding.tvResend.text =
                    getString(R.string.resend_countdown_format, (countdownMillis / 1000).toString())
                handler.postDelayed(this, 1000)
            } else {
                binding.tvResend.isEnabled = true
                binding.tvResend.text = getString(R.string.resend_code)
            }
        }
    }
}
