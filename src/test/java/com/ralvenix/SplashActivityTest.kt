/*
 * Tests where the splash screen sends the user next. nextScreen builds the splash, waits for the
 * first intent it starts and checks that the support link from the settings was saved. The cases
 * cover a first start, which shows the intro and then home, and saved users routed by role and
 * verification. A subscription notification opens the plans over home, maintenance mode shows a
 * dialog that closes the app, and an empty settings answer or an unreachable server still leads to
 * a next screen.
 */
package com.ralvenix

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import server.HomeEndpoints
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    /**
     * By default, a plain launch intent with no extras.
     */
    private fun nextScreen(launch: Intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)): Intent {
        Robolectric.buildActivity(SplashActivity::class.java, launch).use { controller ->
            val activity = controller.setup().get()
            var next: Intent? = null
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            // Every run also stores the support link taken from the settings answer.
            assertEquals("https://wa.me/15550100", AppUtils.getPreference(activity, "support_link"))
            return next!!
        }
    }

    @Test
    fun aFirstStartShowsTheIntroThenHome() {
        assertEquals(IntroActivity::class.java.name, nextScreen().component?.className)
        // Once the intro has been marked seen, the same start goes to home instead.
        AppUtils.savePreference(RuntimeEnvironment.getApplication(), "need_to_show_intro", false)
        val home = nextScreen()
        assertEquals(MainUserActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("needToNavigateBook", false))
    }

    @Test
    fun aSavedUserIsRoutedByRoleAndVerification() {
        val context = RuntimeEnvironment.getApplication()
        // Saves the user answer that the splash reads, built from the server's state at the moment
        // of saving.
        fun save(token: String) {
            val user = server.state.userByToken(token)!!
            AppUtils.savePreference(context, "user_response", Gson().toJson(HomeEndpoints.userRes(server, user)))
        }
        save("student-token-1")
        assertEquals(MainUserActivity::class.java.name, nextScreen().component?.className)
        save("teacher-token-2")
        assertEquals(MainTeacherActivity::class.java.name, nextScreen().component?.className)
        // Account 2 belongs to the teacher. Marking it unverified takes effect only in a user
        // answer saved after this point, so it is saved again.
        server.state.accounts[2]!!.addProperty("verified", 0)
        save("teacher-token-2")
        val otp = nextScreen()
        assertEquals(OTPActivity::class.java.name, otp.component?.className)
        // An unverified user goes to the code screen with the stored number split into country
        // code and local number.
        assertEquals("+44", otp.getStringExtra("countryCode"))
        assertEquals("7400123456", otp.getStringExtra("phoneNumber"))
    }

    @Test
    fun aTappedSubscriptionNotificationOpensThePlans() {
        val context = RuntimeEnvironment.getApplication()
        AppUtils.savePreference(context, "user_response", Gson().toJson(HomeEndpoints.userRes(server, server.state.userByToken("student-token-1")!!)))
        logIn(context, "student-token-1")
        // The type extra is what a tapped subscription notification carries.
        val home = nextScreen(Intent(context, SplashActivity::class.java).putExtra("type", "subscription"))
        Robolectric.buildActivity(MainUserActivity::class.java, home).use { controller ->
            // the screen started last, on top of the home
            assertEquals(MembershipActivity::class.java.name, shadowOf(controller.setup().get()).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun maintenanceShowsADialogThatClosesTheApp() {
        // Turns on the maintenance flag in the settings the server sends.
        server.state.seed.getAsJsonObject("settings").addProperty("maintenance_mode", true)
        Robolectric.buildActivity(SplashActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(idleMainUntil { activity.isFinishing })
            // After the dialog closes the app, no next screen is started.
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun anEmptySettingsAnswerOrNoNetworkStillLeavesTheSplash() {
        // Returns whether the splash started any screen.
        fun leaves() = Robolectric.buildActivity(SplashActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            idleMainUntil { shadowOf(activity).nextStartedActivity != null }
        }
        // Port 0 lets the system pick a free port on the loopback address.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A 200 status with length -1 sends no body at all.
        empty.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        ApiEndpoints.serverUrl = "http://127.0.0.1:${empty.address.port}/"
        assertTrue(leaves())
        // With the server stopped, the same address refuses connections, which is the no-network
        // case.
        empty.stop(0)
        assertTrue(leaves())
    }
}
