/*
 * Sends a password-reset request for one email address. A submit click runs validateEmail, and
 * only a true result lets submitForgotPassword show progress, post the trimmed email as JSON to
 * the forgotPassword endpoint and enqueue ForgotPasswordCallback. The callback parses a non-empty
 * reply into Res, toasts its message and closes the screen, and its onComplete hook hides
 * progress. A text watcher clears the email error on each edit, so the message from validateEmail
 * does not stay after the user types.
 */
package com.ralvenix

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityForgotPasswordBinding
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

class ForgotPasswordActivity : BaseActivity<ActivityForgotPasswordBinding>() {
    override val bindingInflater: (LayoutInflater) -> ActivityForgotPasswordBinding =
        ActivityForgotPasswordBinding::inflate

    override fun onInit() {
        setupListeners()
    }

    private fun setupListeners() {
        binding.btnSubmit.setOnClickListener { view ->
            onSubmitClick(
                this,
                view
            )
        }

        // Clears the error in afterTextChanged, so any change to the email text removes the
        // message set by validateEmail.
        binding.editEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                binding.layoutEmail.setError("")
                binding.layoutEmail.isErrorEnabled = false
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int, before: Int, count: Int
            ) {
            }

        })
    }

    private fun onSubmitClick(
        activity: ForgotPasswordActivity, view: View?
    ) {
        if (validateEmail()) {
            submitForgotPassword()
        }
    }

    private fun submitForgotPassword() {
        try {
            showProgress()
            val jsonObject = JSONObject()
            // Only the sent value is trimmed; validateEmail tests emptiness on the raw text and
            // format on AppUtils.textOf, so whitespace during validation depends on that helper.
            jsonObject.put("email", binding.editEmail.text.toString().trim())

            val request = RequestBuilder.build(
                currentActivity(),
                jsonObject
            )
            val call = ApiClient.post(
                currentActivity(),
                request,
                ApiEndpoints.forgotPassword()
            )
            call.enqueue(ForgotPasswordCallback(currentActivity()))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Declared inner so it can reach this activity's hideProgress and pass the activity to
     * AppUtils.
     */
    inner class ForgotPasswordCallback(
        context: Activity
    ) : ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                // An empty reply is ignored: no toast, and the screen stays open.
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(
                        response,
                        Res::class.java
                    )
                    AppUtils.showToast(this@ForgotPasswordActivity,
                        res.message)
                    AppUtils.closeActivity(this@ForgotPasswordActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, statusCode: Int) {}

        /**
         * Ends the busy state that submitForgotPassword began with showProgress.
         */
        override fun onComplete() {
            hideProgress()
        }
    }

    /**
     * Emptiness is checked before format, so a blank field shows enter_email and never
     * invalid_email; a non-empty value that AppUtils.isValidEmail rejects shows invalid_email.
     */
    private fun validateEmail(): Boolean {
        if (binding.editEmail.text.toString().isEmpty()) {
            binding.layoutEmail.isErrorEnabled = true
            binding.layoutEmail.error = getString(R.string.enter_email)
            return false
        }
        if (!AppUtils.isValidEmail(
                AppUtils.textOf(binding.editEmail)
            )
        ) {
            binding.layoutEmail.isErrorEnabled = true
            binding.layoutEmail.error = getString(R.string.invalid_email)
            return false
        }
        return true
    }
}
