/*
 * Edits four notification toggles, whose on/off state is held only in each button's isSelected
 * flag. On open, the daily-words toggle is read from a local preference and the other three come
 * from a GET request, while the content container stays hidden until that load succeeds. Choosing
 * the save menu item stores the daily-words choice locally, schedules or cancels the daily-word
 * notification, and POSTs all four flags. Each request shows a progress indicator that its
 * callback's onComplete hides.
 */
package com.ralvenix

import android.app.Activity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.gson.Gson
import com.ralvenix.objects.NotificationSettingRes
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.ActivityNotificationSettingBinding
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class NotificationSettingActivity : BaseActivity<ActivityNotificationSettingBinding>() {
    override val bindingInflater: (LayoutInflater) -> ActivityNotificationSettingBinding =
        ActivityNotificationSettingBinding::inflate

    override fun onInit() {
        setupToolbar(13)
        initViews()
    }

    private fun initViews() {

        // Made visible again only in LoadSettingsCallback.onSuccess.
        binding.llFullScreen.visibility = View.GONE
        setToolbarTitle(getString(R.string.notifications_section))
        with(binding) {
            // Defaults to true when nothing is saved; the server response never changes this
            // toggle.
            btnDailyWords.isSelected=AppUtils.getBooleanPreference(this@NotificationSettingActivity, "is_daily_word_notification_enabled",true)
            // One stateless listener object serves all four buttons.
            btnGeneral.setOnClickListener(ToggleClickListener)
            btnDailyWords.setOnClickListener(ToggleClickListener)
            btnSessionConfirmation.setOnClickListener(ToggleClickListener)
            btnSessionReports.setOnClickListener(ToggleClickListener)
        }
        fetchSettings()
    }


    private fun fetchSettings() {
        try {
            // hideProgress() is called from the callback's onComplete.
            showProgress()
            val reqData: HttpUrl.Builder = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.notificationSettings())
            ApiClient.get(currentActivity(), reqData.toString())
                .enqueue(LoadSettingsCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun saveSettings() {
        try {
            showProgress()
            // The local preference and the scheduling below happen before the request is sent,
            // whatever the server later replies.
            AppUtils.savePreference(this, "is_daily_word_notification_enabled",binding.btnDailyWords.isSelected)

            if(binding.btnDailyWords.isSelected)
            {
                AppUtils.scheduleDailyWordNotification(applicationContext)
            }else{
                AppUtils.cancelDailyWordNotification(currentActivity())
            }
            val params = JSONObject()
            // Sent as booleans, while the load response uses numbers that applySettings compares
            // with 1.
            params.put("has_general", binding.btnGeneral.isSelected)
            params.put("has_daily_words", binding.btnDailyWords.isSelected)
            params.put("has_session_confirmation", binding.btnSessionConfirmation.isSelected)
            params.put("has_session_reports", binding.btnSessionReports.isSelected)

            val reqData: RequestBody = RequestBuilder.build(currentActivity(), params)
            ApiClient.post(
                currentActivity(), reqData, ApiEndpoints.notificationSettings()
            ).enqueue(SaveSettingsCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Apply settings from API response to UI
     */
    fun applySettings(data: NotificationSettingRes) {
        with(binding) {
            // Only an exact 1 selects a toggle, e.g. hasGeneral 1 selects it while 0 or 2 leaves
            // it unselected.
            btnGeneral.isSelected = data.hasGeneral == 1
            btnSessionConfirmation.isSelected = data.hasSessionConfirmation == 1
            btnSessionReports.isSelected = data.hasSessionReports == 1
        }
    }

    object ToggleClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Flipping isSelected is the only effect until the user saves.
            v.isSelected = !v.isSelected
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Other items, including the toolbar's own, fall through to the superclass.
            R.id.menu_save -> saveSettings()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An inner class so the callback can reach binding and applySettings on the activity.
     */
    inner class LoadSettingsCallback(context: Activity) :
        ApiCallback(context) {
        override fun onError(response: String, code: Int) {
        }

        override fun onSuccess(response: String) {
            try {
                // An empty body skips parsing, so the container stays hidden.
                if (response.isNotEmpty()) {

                    val baseResponse = Gson().fromJson(
                        response, NotificationSettingRes::class.java
                    )
                    // The container is shown before applySettings runs, so if applying throws, the
                    // catch leaves it visible with the initial states.
                    binding.llFullScreen.visibility = View.VISIBLE
                    applySettings(baseResponse!!)

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onComplete() {
            hideProgress()

        }
    }

    inner class SaveSettingsCallback(context: Activity) :
        ApiCallback(context) {
        override fun onError(response: String, code: Int) {
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {

                    val baseResponse = Gson().fromJson(
                        response, Res::class.java
                    )
                    // Shows the server's message from the parsed response.
                    AppUtils.showToast(this@NotificationSettingActivity, baseResponse.message)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onComplete() {
            hideProgress()

        }
    }
}
