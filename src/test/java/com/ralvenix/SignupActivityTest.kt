package com.ralvenix

import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AuthEndpoints

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {

    @Test
    fun aNewPhoneSignsUpAndItsCodeVerifiesIt() {
        val server = TestBackend.start()
        val auth = AuthEndpoints.of(server)
        val toOtp = Robolectric.buildActivity(SignupActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editFName.setText("Noa")
            activity.binding.editPhone.setText("0522345678")
            activity.binding.btnSignup.performClick()
            var next: android.content.Intent? = null
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            next!!
        }
        assertEquals(OTPActivity::class.java.name, toOtp.component?.className)
        assertEquals("+972", toOtp.getStringExtra("countryCode"))
        assertEquals("522345678", toOtp.getStringExtra("phoneNumber"))
        val user = auth.userByPhone("+972522345678")!!
        assertEquals(0, auth.account(user)["verified"].asInt)

        // the code screen sends the code on entry; the code the server sent verifies the phone
        Robolectric.buildActivity(OTPActivity::class.java, toOtp).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { auth.codes.containsKey("+972522345678") })
            activity.binding.otpView.setText(auth.codes["+972522345678"])
            activity.binding.btnVerify.performClick()
            var next: android.content.Intent? = null
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            assertEquals(MainUserActivity::class.java.name, next!!.component?.className)
            assertTrue(next!!.getBooleanExtra("needToNavigateBook", false))
            assertEquals(1, AppUtils.getSavedUser(activity)!!.user.isPhoneVerified)
        }
        assertEquals(1, auth.account(user)["verified"].asInt)
    }
}
