/*
 * Lets the user change their password: three fields are checked in order, then posted as JSON, and
 * a reply closes the screen. onInit wires the submit button and one text watcher per field. A
 * click runs validateInputs, and only a true result lets submitPasswordChange show progress, build
 * the request and enqueue ChangePasswordCallback. The callback parses a non-empty reply into Res,
 * shows its message and closes the activity, while its onComplete hook hides the progress that
 * submitPasswordChange showed. Each watcher clears only its own field's error, so an edit to one
 * field leaves the others' messages in place.
 */
package com.ralvenix

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityChangePasswordBinding
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

class ChangePasswordActivity : BaseActivity<ActivityChangePasswordBinding>() {
    override val bindingInflater: (LayoutInflater) -> ActivityChangePasswordBinding =
        ActivityChangePasswordBinding::inflate

    override fun onInit() {
        setupToolbar(12)
        setupListeners()
    }

    private fun setupListeners() {
        setToolbarTitle(getString(R.string.change_password))
        binding.btnSubmit.setOnClickListener { view ->
            onSubmitClick(this, view)
        }

        // Clearing happens in afterTextChanged, so any edit, even deleting one character, removes
        // the error that validateInputs put on this field; the two watchers below do the same for
        // the new and confirm layouts.
        binding.editCurrentPass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // validateInputs turns the error back on before setting its text, so this empty
                // text and disabled state are what it starts from on the next failed check.
                binding.layoutCurrentPass.setError("")
                binding.layoutCurrentPass.isErrorEnabled = false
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

        binding.editNewPass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                binding.layoutNewPass.setError("")
                binding.layoutNewPass.isErrorEnabled = false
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

        binding.editCnfrmPass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                binding.layoutConfirmPass.setError("")
                binding.layoutConfirmPass.isErrorEnabled = false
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
        activity: ChangePasswordActivity,
        view: View?
    ) {
        // Nothing is sent unless every check passes, so an empty or unmatched field never reaches
        // the request.
        if (validateInputs()) {
            submitPasswordChange()
        }
    }

    /**
     * The body carries three keys, oldPassword, newPassword and confirmNewPassword;
     * RequestBuilder.build wraps it and ApiClient.post targets the changePassword endpoint.
     */
    private fun submitPasswordChange() {
        try {
            showProgress()
            val jsonObject = JSONObject()
            // Values are sent as typed, the text that validation reads.
            jsonObject.put("oldPassword", binding.editCurrentPass.text.toString())
            jsonObject.put("newPassword", binding.editNewPass.text.toString())
            jsonObject.put(
                "confirmNewPassword",
                binding.editCnfrmPass.text.toString()
            )
            val request = RequestBuilder.build(
                currentActivity(),
                jsonObject
            )
            val call = ApiClient.post(
                currentActivity(),
                request,
                ApiEndpoints.changePassword()
            )
            // The callback gets currentActivity() as the Activity it is built with.
            call.enqueue(ChangePasswordCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Declared inner so the callback can reach this activity's hideProgress and pass the activity
     * itself to AppUtils.
     */
    inner class ChangePasswordCallback(context: Activity) :
        ApiCallback(context) {
        override fun onSuccess(response: String) {
            try {
                // An empty reply is ignored: no toast is shown and the screen stays open.
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(
                        response,
                        Res::class.java
                    )
                    AppUtils.showToast(
                        this@ChangePasswordActivity,
                        res
                            .message
                    )
                    // Closing follows the toast, so the server's message is shown as the user
                    // leaves.
                    AppUtils.closeActivity(this@ChangePasswordActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, statusCode: Int) {}
        /**
         * Ends the busy state that submitPasswordChange started with showProgress.
         */
        override fun onComplete() {
            hideProgress()
        }
    }

    /**
     * Checks run top to bottom and stop at the first failure, so one click shows at most one new
     * error. Example: current and new filled, confirm empty gives only enter_confirm_password on
     * layoutConfirmPass. Text is not trimmed, so a field holding only spaces counts as filled.
     */
    private fun validateInputs(): Boolean {
        if (binding.editCurrentPass.text.toString().isEmpty()) {
            binding.layoutCurrentPass.isErrorEnabled = true
            binding.layoutCurrentPass.error = getString(R.string.enter_current_password)
            return false
        }
        if (binding.editNewPass.text.toString().isEmpty()) {
            binding.layoutNewPass.isErrorEnabled = true
            binding.layoutNewPass.error = getString(R.string.enter_new_password)
            return false
        }
        if (binding.editCnfrmPass.text.toString().isEmpty()) {
            binding.layoutConfirmPass.isErrorEnabled = true
            binding.layoutConfirmPass.error = getString(R.string.enter_confirm_password)
            return false
        }
        // Reached only when all three fields are non-empty; AppUtils.matches receives the two
        // EditText views, not their strings.
        if (!AppUtils.matches(
                binding.editNewPass,
                binding.editCnfrmPass
            )
        ) {
            binding.layoutConfirmPass.error = getString(R.string.password_mismatch)
            return false
        }
        return true
    }
}
