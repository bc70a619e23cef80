/*
 * Shows five reminder switches as selectable image views, loads their saved state from the
 * reminders endpoint when the screen starts, and posts them back when Save is chosen in the menu.
 * The three WhatsApp switches are kept to at most one selected by their click handlers, while the
 * email and IVR switches flip on their own through the shared ToggleClickListener. Each network
 * call shows the progress indicator first, and the callbacks' onComplete hides it again. The GET
 * response fills the views as 1/0 flags, and the POST sends the same flags as 1 or 0 under the
 * JSON keys built in saveReminders.
 */
package com.ralvenix

import android.app.Activity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.gson.Gson
import com.ralvenix.objects.ReminderRes
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.ActivityReminderBinding
import okhttp3.RequestBody
import org.json.JSONObject

class ReminderActivity : BaseActivity<ActivityReminderBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityReminderBinding = ActivityReminderBinding::inflate

    /**
     * Holds no state and only flips the clicked view's selected flag, so one instance can serve
     * both the email and the IVR switches.
     */
    object ToggleClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            v.isSelected = !v.isSelected
        }
    }
    private fun setupViews() = binding.apply {

        // Stays hidden until a non-empty load response arrives in LoadReminderCallback, so the
        // switches cannot be tapped before the saved state is shown.
        llFullScreen.visibility = View.GONE
        setToolbarTitle(getString(R.string.reminders))

        ivWhatsapp3Hours.setOnClickListener {
            selectWhatsapp3Hours(it)
        }

        ivWhatsapp30Min.setOnClickListener {
            selectWhatsapp30Minutes(it)
        }
        ivWhatsapp5Min.setOnClickListener {
            selectWhatsapp5Minutes(it)
        }

        ivEmail10Min.setOnClickListener(ToggleClickListener)
        ivIvr2525Min.setOnClickListener(ToggleClickListener)

        // Runs after every listener is set, so the state applied from the response lands on fully
        // wired views.
        loadReminders()
    }

    private fun loadReminders() {

        try {
            showProgress()
            val builder = RequestBuilder.buildUrl(
                currentActivity(),
                ApiEndpoints.reminders()
            )

            ApiClient.get(
                currentActivity(),
                builder.toString()
            ).enqueue(LoadReminderCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // The three WhatsApp reminders are mutually exclusive
    private fun selectWhatsapp3Hours(view: View) = binding.run {
        // The tapped view is toggled first, and the other two are cleared only if it ends up
        // selected. For example, with 30Min selected, tapping 3Hours leaves only 3Hours selected.
        // Tapping 3Hours again leaves all three unselected, which is allowed.
        view.isSelected = !view.isSelected

        if (ivWhatsapp3Hours.isSelected) {
            ivWhatsapp30Min.isSelected = false
            ivWhatsapp5Min.isSelected = false
        }
    }

    private fun selectWhatsapp30Minutes(view: View) = binding.run {
        // Follows the same toggle-then-clear pattern as selectWhatsapp3Hours.
        view.isSelected = !view.isSelected

        if (ivWhatsapp30Min.isSelected) {
            ivWhatsapp3Hours.isSelected = false
            ivWhatsapp5Min.isSelected = false
        }

    }

    private fun selectWhatsapp5Minutes(view: View) = binding.run {
        view.isSelected = !view.isSelected

        if (ivWhatsapp5Min.isSelected) {
            ivWhatsapp3Hours.isSelected = false
            ivWhatsapp30Min.isSelected = false
        }

    }


    private fun saveReminders() {

        try {
            showProgress()
            val paramsObj = JSONObject()
            // Each flag is sent as 1 or 0 from the view's selected state. The IVR view
            // ivIvr2525Min maps to the key has_ivr_2_5_minutes.
            paramsObj.put("has_ivr_2_5_minutes", if (binding.ivIvr2525Min.isSelected) 1 else 0)
            paramsObj.put("has_whatsapp_5_minutes", if (binding.ivWhatsapp5Min.isSelected) 1 else 0)

            paramsObj.put("has_whatsapp_30_minutes", if(binding.ivWhatsapp30Min.isSelected) 1 else 0)
            paramsObj.put("has_whatsapp_3_hours", if(binding.ivWhatsapp3Hours.isSelected) 1 else 0)

            paramsObj.put(
                "has_email_10_minutes_zoom_data",
                if (binding.ivEmail10Min.isSelected) 1 else 0
            )

            // The JSON object is handed to RequestBuilder.build to form the request body.
            val requestBody: RequestBody = RequestBuilder.build(currentActivity(), paramsObj)

            // Posts to the same endpoint that loadReminders reads with GET.
            ApiClient.post(
               currentActivity(),
                requestBody,
                ApiEndpoints.reminders()
            ).enqueue(SaveReminderCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_reminders, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Saving runs only for miSave, and super is still called for every item, including miSave.
        if (item.itemId == R.id.miSave) {
            saveReminders()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onInit() {

        setupToolbar(14)
        setupViews()
    }


    /**
     * An inner class, so it can reach binding, hideProgress and applyReminderData of this
     * activity.
     */
    inner class LoadReminderCallback(context: Activity) : ApiCallback(context) {
        /**
         * Errors are ignored. The loader is stopped in onComplete either way.
         */
        override fun onError(response: String, code: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }

        override fun onSuccess(response: String) {

            try {
                // An empty body changes nothing, and the content stays hidden.
                if (response.isNotEmpty()) {
                    val result = Gson().fromJson(
                        response,
                        ReminderRes::class.java
                    )

                    binding.llFullScreen.visibility = View.VISIBLE

                    // An exception thrown here, such as from `!!` on a null parse result, is
                    // caught below and only printed.
                    applyReminderData(result!!)

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    inner class SaveReminderCallback(context: Activity) : ApiCallback(context) {
        override fun onError(response: String, code: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }

        override fun onSuccess(response: String) {

            try {
                if (response.isNotEmpty()) {

                    // Only the server message is used. The views keep whatever the user selected.
                    val result: Res = Gson().fromJson(response, Res::class.java)
                    AppUtils.showToast(
                        this@ReminderActivity,result.message)

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }


    /**
     * Any value other than 1 leaves the view unselected. The flags are copied as they are, without
     * the WhatsApp exclusivity that the click handlers apply.
     */
    fun applyReminderData(data: ReminderRes) = binding.run {
        ivWhatsapp3Hours.isSelected = data.hasWhatsapp3Hours == 1
        ivWhatsapp30Min.isSelected = data.hasWhatsapp30Minutes == 1
        ivWhatsapp5Min.isSelected = data.hasWhatsapp5Minutes == 1
        ivEmail10Min.isSelected = data.hasEmail10MinutesZoomData == 1
        ivIvr2525Min.isSelected = data.hasIvr25Minutes == 1
    }

}
