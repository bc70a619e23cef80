/*
 * Tests for the code-entry screen in the login and number-change flows, run against the test
 * backend. The backend's AuthEndpoints records each code it sends, keyed by country code and
 * number joined. The private logIn opens the screen with login extras, asks for a code, reads the
 * code that was sent, enters it or an altered copy, taps verify and then runs the checks.
 * nextScreen waits for the activity the screen starts next. The cases are a new phone, a code
 * filled in from a retrieved SMS, a wrong code, a teacher without a bio and a changed number typed
 * with a trunk zero.
 */
package com.ralvenix

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ralvenix.utils.AppUtils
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import server.AuthEndpoints
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class OTPActivityTest {

    private lateinit var server: BackendServer
    private lateinit var auth: AuthEndpoints.Auth

    @Before
    fun setUp() {
        server = TestBackend.start()
        auth = AuthEndpoints.of(server)
    }

    /** Opens the login's code screen, asks for a code (resend) and enters [code] of the one sent. */
    private fun logIn(countryCode: String, phone: String, code: (String) -> String = { it }, check: (OTPActivity) -> Unit) {
        val intent = Intent(RuntimeEnvironment.getApplication(), OTPActivity::class.java)
            .putExtra("isFromLogin", true).putExtra("countryCode", countryCode).putExtra("phoneNumber", phone)
        Robolectric.buildActivity(OTPActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            activity.binding.tvResend.performClick()
            // The resend button is disabled once the request has gone out, so by then the backend
            // holds the code.
            assertTrue(idleMainUntil { !activity.binding.tvResend.isEnabled })
            // The key joins the two parts, so "+972" and "542345678" give "+972542345678".
            val sent = auth.codes[countryCode + phone]!!
            activity.binding.otpView.setText(code(sent))
            activity.binding.btnVerify.performClick()
            check(activity)
        }
    }

    private fun nextScreen(activity: OTPActivity): Intent? {
        var next: Intent? = null
        // Reading nextStartedActivity consumes the intent, so it is kept in next as soon as one
        // appears; the result is null if none starts before idleMainUntil stops waiting.
        idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next
    }

    @Test
    fun aNewPhoneLogsInWithItsCodeAndIsSavedAsAStudent() {
        logIn("+972", "542345678") { activity ->
            assertEquals(MainUserActivity::class.java.name, nextScreen(activity)?.component?.className)
            val saved = AppUtils.getSavedUser(activity)!!
            assertEquals(saved.token, AppUtils.getToken(activity))
            assertEquals("student", AppUtils.getPreference(activity, "role"))
            assertEquals(saved.user.id.toString(), AppUtils.getUserId(activity))
        }
        // The new phone now has an account on the server under the joined number.
        assertTrue(auth.userByPhone("+972542345678") != null)
    }

    @Test
    fun theRetrievedSmsFillsInTheCodeAndLogsIn() {
        val app = RuntimeEnvironment.getApplication()
        // The retrieved-SMS broadcast below is sent by the app itself, so the app is given the
        // permission that the SMS retriever's broadcasts carry.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
        val intent = Intent(app, OTPActivity::class.java)
            .putExtra("isFromLogin", true).putExtra("countryCode", "+972").putExtra("phoneNumber", "502345678")
        Robolectric.buildActivity(OTPActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            activity.binding.tvResend.performClick()
            // Waits only for the code to exist, because the test builds the SMS from it instead of
            // typing it.
            assertTrue(idleMainUntil { auth.codes.containsKey("+972502345678") })
            val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is ${auth.codes["+972502345678"]} abcDEF12345")
            app.sendBroadcast(sms)
            assertEquals(MainUserActivity::class.java.name, nextScreen(activity)?.component?.className)
            assertEquals("student-token-1", AppUtils.getToken(activity))
        }
    }

    @Test
    fun aWrongCodeIsRefused() {
        // Only the last digit changes, raised by one modulo ten, so "1234" becomes "1235" and
        // "1239" becomes "1230"; the entered code never matches the sent one.
        logIn("+972", "502345678", code = { sent -> sent.dropLast(1) + (sent.last().digitToInt() + 1) % 10 }) { activity ->
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "The code is invalid." })
            assertNull(shadowOf(activity).nextStartedActivity)
            assertEquals("", AppUtils.getToken(activity))
        }
    }

    @Test
    fun aTeacherWithoutABioIsSentToBio() {
        // Account 2 is the seeded teacher; with the bio removed, login must route to the bio
        // screen.
        server.state.accounts[2]!!.remove("bio")
        logIn("+44", "7400123456") { activity ->
            assertEquals(BioActivity::class.java.name, nextScreen(activity)?.component?.className)
            assertEquals("teacher", AppUtils.getPreference(activity, "role"))
        }
    }

    @Test
    fun aChangedNumberTypedWithItsTrunkZeroGetsTheCode() {
        // The number change is made by a logged-in user, and the intent carries no isFromLogin
        // extra.
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        val intent = Intent(RuntimeEnvironment.getApplication(), OTPActivity::class.java)
            .putExtra("countryCode", "+972").putExtra("phoneNumber", "502345678")
        Robolectric.buildActivity(OTPActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            activity.binding.tvChangeNumber.performClick()
            val sheet = ShadowDialog.getLatestDialog()
            // The trunk zero is dropped when the country code is added, so "0586543210" under
            // "+972" gives "+972586543210" for both the code key and the stored phone.
            sheet.findViewById<EditText>(R.id.etPhoneNumber).setText("0586543210")
            sheet.findViewById<View>(R.id.btnSubmit).performClick()
            assertTrue(idleMainUntil { auth.codes.containsKey("+972586543210") })
            assertEquals("+972586543210", server.state.account(1)["phone"].asString)
            // The description shows the new number without the plus sign.
            assertEquals(activity.getString(R.string.otp_description_format, "972586543210"), activity.binding.tvDescription.text.toString())
        }
    }
}
