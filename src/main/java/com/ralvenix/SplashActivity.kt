/*
 * Decides where the app goes at launch. It fetches server settings and stores the support link,
 * then asks Google Play whether an immediate update is available. From there it runs the update
 * flow, shows a maintenance dialog that can't be dismissed, or routes the user on. Routing is a
 * Runnable posted on a main-looper Handler. It picks the next screen from the saved user, forwards
 * notification data kept on MyApplication, and closes the splash. setUp must register the update
 * result launcher from onCreate, before checkAppUpdate can use it, and onDestroy drops pending
 * posts.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralvenix.objects.SettingsRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class SplashActivity : AppCompatActivity() {

    /**
     * Receives the result of the immediate update flow started in checkAppUpdate. It is assigned
     * in setUp, so setUp has to run before any update check.
     */
    private lateinit var resultLauncher: ActivityResultLauncher<IntentSenderRequest>
    /**
     * Registers the update result handler and only then starts the settings request. It is called
     * from onCreate because activity result launchers have to be registered before the activity is
     * started.
     */
    fun setUp() {
        resultLauncher = registerForActivityResult(
            StartIntentSenderForResult()
        ) { result ->
            when (result.resultCode) {
                // The update finished, so routing continues after a one-second delay.
                Activity.RESULT_OK -> {
                    navigateWithDelay(1000)
                }

                // Declining the required update closes the splash instead of letting the user
                // continue without it.
                Activity.RESULT_CANCELED -> {
                    AppUtils.closeActivity(this)
                }

                // in-app update failed
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    AppUtils.closeActivity(this)
                }
            }
        }
        fetchSettings()
    }

    /**
     * Builds the settings URL and enqueues a GET request whose reply is handled by
     * SettingsCallback.
     */
    private fun fetchSettings() {
        try {
            val endPoint = ApiEndpoints.settings()
            val url = RequestBuilder.buildUrl(this, endPoint)
            ApiClient.get(this, url.toString()).enqueue(SettingsCallback(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns the settings reply into the next step. A server error, no network, an empty body or a
     * parse error goes straight to navigation with no delay, while a parsed reply leads to the
     * update check.
     */
    inner class SettingsCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
        }

        override fun onError(response: String, code: Int) {
            navigateWithDelay(0)
        }

        override fun onNoNetwork() {
            navigateWithDelay(0)
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val settings = Gson().fromJson(response, SettingsRes::class.java)
                    // Stores the WhatsApp support link from the settings under the preference key
                    // support_link.
                    AppUtils.savePreference(this@SplashActivity, "support_link", settings.supportLinks.whatsappSupportLink.value)
                    // maintenanceMode may be null in the reply. A missing value is treated as
                    // false, so the update check then ends in navigation rather than the
                    // maintenance dialog.
                    val maintenanceMode = settings.maintenanceMode
                    if (maintenanceMode != null) {
                        checkAppUpdate(maintenanceMode)
                    } else {
                        checkAppUpdate(false)
                    }
                } else {
                    navigateWithDelay(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                navigateWithDelay(0)
            }
        }
    }

    /**
     * Asks Play's AppUpdateManager for update info. An available update that allows the IMMEDIATE
     * type starts the full-screen flow, whose result arrives through resultLauncher. Otherwise,
     * and also when the query fails or throws, isMaintenance picks between the dialog and
     * navigation. Example: no update with isMaintenance true shows the dialog and never navigates.
     */
    fun checkAppUpdate(isMaintenance: Boolean) {
        try {
            val appUpdateManager = AppUpdateManagerFactory.create(this)
            appUpdateManager.appUpdateInfo.addOnSuccessListener {
                AppLogger.log("appUpdate success", "called")
                val availability = it.updateAvailability()
                // an update is available and an immediate update is allowed
                if (availability == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    AppLogger.log("appUpdate", "available")
                    val options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    appUpdateManager.startUpdateFlowForResult(it, resultLauncher, options)
                } else {
                    if(isMaintenance){
                        showMaintenanceDialog()
                    }else {
                        navigateWithDelay(0)
                    }
                }
            }.addOnFailureListener { e ->
                e.printStackTrace()
                if(isMaintenance){
                    showMaintenanceDialog()
                }else {
                    navigateWithDelay(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if(isMaintenance){
                showMaintenanceDialog()
            }else {
                navigateWithDelay(0)
            }
        }
    }

    /**
     * The dialog can't be closed by back press or an outside tap. Its only button finishes the
     * activity, so this path never moves on to another screen.
     */
    fun showMaintenanceDialog() {
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("App is under maintenance")
            .setMessage("App is currently undergoing maintenance to enhance your experience. We apologize for any inconvenience and appreciate your patience. We will be back soon, better than ever!")
            .setCancelable(false)
            .setPositiveButton("Close") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Main-thread handler shared by the navigation and retry runnables. onDestroy removes their
     * pending posts from it.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Schedules navigateRunnable after delay milliseconds. Repeated calls can queue it more than
     * once, which the runnable itself handles.
     */
    private fun navigateWithDelay(delay: Long = 0) {
         handler.postDelayed(navigateRunnable, delay)
    }

    private val navigateRunnable = object : Runnable {
        override fun run() {
            // Drops any other queued copies of this runnable, so a second navigateWithDelay call
            // made before this one ran can't open the next screen twice.
            handler.removeCallbacks(this)
            val savedUser = AppUtils.getSavedUser(this@SplashActivity)
            // Verified students go to MainUserActivity, which is asked to open booking when
            // currentMonthRemainSessions > 0. Verified non-students go to MainTeacherActivity, and
            // unverified users go to OTP with their phone. With no saved user, the intro shows if
            // its flag is set (unset on a first start); otherwise the user is cleared and booking is requested.
            val nextIntent = if (savedUser != null) {
                val roles = savedUser.user.role
                if (roles.any { it.name == "student" }) {
                    if (savedUser.user.isPhoneVerified == 1) {
                        Intent(this@SplashActivity, MainUserActivity::class.java)
                            .putExtra("needToNavigateBook", savedUser.currentMonthRemainSessions > 0)
                    } else {
                        Intent(this@SplashActivity, OTPActivity::class.java)
                            .putExtra("countryCode", savedUser.user.userDetails.countryCode)
                            .putExtra("phoneNumber", savedUser.user.userDetails.mobile)
                    }
                } else {
                    if (savedUser.user.isPhoneVerified == 1) {
                        Intent(this@SplashActivity, MainTeacherActivity::class.java)
                    } else {
                        Intent(this@SplashActivity, OTPActivity::class.java)
                            .putExtra("countryCode", savedUser.user.userDetails.countryCode)
                            .putExtra("phoneNumber", savedUser.user.userDetails.mobile)
                    }
                }
            } else {
                val needToShowIntro = AppUtils.getBooleanPreference(this@SplashActivity, "need_to_show_intro", true)
                if (needToShowIntro) {
                    Intent(this@SplashActivity, IntroActivity::class.java)
                } else {
                    AppUtils.clearSession(this@SplashActivity)
                    Intent(this@SplashActivity, MainUserActivity::class.java).putExtra("needToNavigateBook", true)
                }
            }

            if ((application as MyApplication).notificationType == "teachers") {
                intent.putExtra("notification_type", "schedule_session")
                intent.putExtra("teacher_id", (application as MyApplication).notificationId)
            } else if ((application as MyApplication).notificationType == "sessions") {
                intent.putExtra("notification_type", "session_reminder")
                intent.putExtra("appointment_id", (application as MyApplication).notificationId)
            } else if ((application as MyApplication).notificationType == "subscription") {
                intent.putExtra("notification_type", "payment_failed")
            } else if ((application as MyApplication).notificationType == "autoschedule") {
                intent.putExtra("notification_type", "auto_schedule_modified")
            }else if ((application as MyApplication).notificationType == "invite_friend") {
                intent.putExtra("notification_type", "invite_friend")
            }
            (application as MyApplication).notificationType = ""
            (application as MyApplication).notificationId = ""

            // With CLEAR_TOP and SINGLE_TOP, an instance of the target that is already in the task
            // is brought forward with the activities above it removed. It then gets the intent in
            // onNewIntent instead of a new instance being created.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Copies every extra of the launch intent onto the chosen screen's intent, including
            // the raw type and id and the notification extras just added.
            intent.extras?.let { nextIntent.putExtras(it) }
            AppUtils.launchActivity(this@SplashActivity, nextIntent)
            // Closes the splash once the next screen has been started.
            AppUtils.closeActivity(this@SplashActivity)

        }
    }

    private val retryRunnable = object : Runnable {
        override fun run() {
            handler.removeCallbacks(this)
            fetchSettings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to be called before super.onCreate so the splash screen library
        // can take over from the launch theme.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // The system splash is held while this condition returns true, and isReady returns true on
        // every check.
        splashScreen.setKeepOnScreenCondition { isReady() }
        // A tapped notification starts the app with its data ("type", "id") as launch extras
        intent.getStringExtra("type")?.let { (application as MyApplication).notificationType = it }
        intent.getStringExtra("id")?.let { (application as MyApplication).notificationId = it }
        // Runs after the notification data is stored, because navigation reads it once the
        // settings request and the update check finish.
        setUp()
    }

    /**
     * Removes pending runnable posts so navigation can't start a screen after this activity is
     * destroyed.
     */
    override fun onDestroy() {
        try{
            handler.removeCallbacks(navigateRunnable)
            handler.removeCallbacks(retryRunnable)
        }catch (e: Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }
    private fun isReady(): Boolean {
        return true
    }
}
