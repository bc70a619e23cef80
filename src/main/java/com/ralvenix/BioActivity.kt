/*
 * Lets the user send a bio, an attainment and an optional introduction video link as a PUT to an
 * endpoint built from the stored user id. The submit button runs validateInputs and only then
 * submitBio. Its ResponseCallback hides the progress on completion and, for a non-empty response,
 * shows showExitDialog. Back navigation is blocked here, so after a successful submit the user
 * leaves through that dialog's OK button, which clears the session and opens the sign-up screen.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityBioBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import androidx.activity.OnBackPressedCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

class BioActivity : BaseActivity<ActivityBioBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityBioBinding = ActivityBioBinding::inflate

    private fun setupViews() {
        binding.btnSubmit.setOnClickListener {
            if (validateInputs()) {
                submitBio()
            }
        }
        // Registered with this activity as lifecycle owner, so the callback is active while the
        // activity is started and is removed when it is destroyed.
        this.onBackPressedDispatcher.addCallback(this, BackPressedCallback())
        // Editing a field clears the error validateInputs set on it.
        binding.editBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.layoutBio.setError("")
                binding.layoutBio.setErrorEnabled(false)
            }
        })
        binding.editAttainment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.layoutAttainment.setError("")
                binding.layoutAttainment.setErrorEnabled(false)
            }
        })
    }

    private fun submitBio() {
        try {
            showProgress()
            val jsonObject = JSONObject()
            jsonObject.put("bio", AppUtils.textOf(binding.editBio))
            jsonObject.put("attainment", AppUtils.textOf(binding.editAttainment))
            jsonObject.put("introductionVideo", binding.editVideo.text.toString().trim())
            val requestBody = RequestBuilder.build(currentActivity(), jsonObject)
            // The URL includes the user id read from AppUtils at submit time.
            val call = ApiClient.put(
                context = currentActivity(),
                body = requestBody,
                url = ApiEndpoints.bioUpdate(AppUtils.getUserId(currentActivity()))
            )

            // ResponseCallback hides the progress when the call completes and shows the exit
            // dialog on a non-empty body.
            call.enqueue(ResponseCallback(currentActivity()))
        } catch (e: java.lang.Exception) {
            // Build errors are only logged, and nothing is enqueued.
            e.printStackTrace()
        }
    }

    private fun validateInputs(): Boolean {
        // Bio is checked before attainment, and only the first empty field gets an error. The
        // video link is not checked, and text made only of spaces counts as filled.
        return if (binding.editBio.text.toString().isEmpty()) {
            binding.layoutBio.isErrorEnabled = true
            binding.layoutBio.error = getString(R.string.error_bio_required)
            false
        } else {
            if (binding.editAttainment.text.toString().isEmpty()) {
                binding.layoutAttainment.isErrorEnabled = true
                binding.layoutAttainment.error = getString(R.string.error_attainment_required)
            } else {
                return true
            }
            false
        }
    }

    // Back navigation is disabled on this screen
    class BackPressedCallback : OnBackPressedCallback(true) { override fun handleOnBackPressed() {} }

    /**
     * The dialog is neither cancelable nor closed by an outside touch, so OK is the only way out
     * of it.
     */
    fun showExitDialog() {
        val alertDialog = MaterialAlertDialogBuilder(currentActivity())
        alertDialog.setTitle(getString(R.string.request_submitted_title))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(getString(R.string.request_submitted_message))
        // Confirming signs the user out and returns to the sign-up screen
        alertDialog.setPositiveButton(getString(R.string.dialog_ok)) { dialogInterface, _ ->
            AppUtils.clearSession(currentActivity())
            // Here the session is cleared before the dialog is dismissed. Then "finish_activity"
            // is broadcast locally and the sign-up screen is opened with CLEAR_TOP and SINGLE_TOP,
            // which reuses an instance already in the task if there is one.
            dialogInterface.dismiss()
            LocalBroadcastManager.getInstance(currentActivity()).sendBroadcast(Intent("finish_activity"))
            val intent = Intent(currentActivity(), SignupActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            AppUtils.launchActivity(this@BioActivity, intent)
        }
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onInit() { setupViews() }

    inner class ResponseCallback(context: Activity) : ApiCallback(context) {
        override fun onError(response: String, code: Int) {}
        override fun onComplete() { hideProgress() }
        override fun onSuccess(response: String) {
            try {
                // An empty body shows nothing.
                if (response.length > 0) { showExitDialog() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
