/*
 * Collects a teacher application (birth date, gender, bio, attainment and an introduction video
 * link) and posts it as JSON. onInit wires the views. The submit button runs validateInputs, and
 * only when that passes does submitTeacherApplication build the body and enqueue it with
 * ResponseCallback. Birth date and gender can be filled only through dialogs, and selectedGender
 * carries the picked index from showGenderPicker into the request. A successful non-empty response
 * opens a blocking dialog that clears the session and sends the user back to the sign-up screen.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityBecomeTeacherBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject
import java.util.Calendar

class BecomeTeacherActivity : BaseActivity<ActivityBecomeTeacherBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityBecomeTeacherBinding =
        ActivityBecomeTeacherBinding::inflate

    /**
     * Index of the option picked in showGenderPicker: 0 male, 1 female, 2 other. It stays -1 until
     * the user picks one, which also leaves no item preselected when the picker first opens.
     */
    private var selectedGender = -1

    private fun setupViews() {
        setToolbarTitle(getString(R.string.become_teacher_title))
        binding.btnSubmit.setOnClickListener {
            if (validateInputs()) {
                submitTeacherApplication()
            }
        }
        binding.editDOB.setOnClickListener { showDatePicker() }
        binding.editGender.setOnClickListener { showGenderPicker() }
        // Typing in bio or attainment clears any error validateInputs set there. Birth date and
        // gender have no watcher, so their errors are cleared in their picker callbacks instead.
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

    private fun submitTeacherApplication() {
        try {
            showProgress()
            val jsonObject = JSONObject()
            jsonObject.put("birthDate", AppUtils.textOf(binding.editDOB))
            // Validation requires the gender field to have text, and only the picker fills it, so
            // selectedGender is 0 to 2 here and index 2 reaches the else branch as "other".
            jsonObject.put("gender", when (selectedGender) {
                0 -> "male"
                1 -> "female"
                else -> "other"
            })
            jsonObject.put("bio", AppUtils.textOf(binding.editBio))
            jsonObject.put("attainment", AppUtils.textOf(binding.editAttainment))
            // The video link is optional: validateInputs does not check it, so a blank field is
            // sent as an empty string.
            jsonObject.put("introductionVideo", binding.editVideo.text.toString().trim())
            val requestBody = RequestBuilder.build(currentActivity(), jsonObject)
            // POSTs to the teacher application endpoint. The request runs asynchronously, and this
            // method returns right after enqueueing.
            val call = ApiClient.post(
                context = currentActivity(),
                body = requestBody,
                url = ApiEndpoints.teacherApplication()
            )

            // The progress shown at the start of this method is hidden by
            // ResponseCallback.onComplete.
            call.enqueue(ResponseCallback(currentActivity()))
        } catch (e: java.lang.Exception) {
            // Errors while building the request are only logged, and nothing is enqueued in that
            // case.
            e.printStackTrace()
        }
    }

    override fun onInit() {
        setContentGravity(Gravity.CENTER)
        setupViews()
    }

    fun showDatePicker() {
        val today = Calendar.getInstance()
        // The picker opens on today's date.
        val datePicker = DatePickerDialog(
            currentActivity(),
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val selectedDate = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, day)
                    set(Calendar.MONTH, month)
                    set(Calendar.YEAR, year)
                }
                // The month arrives zero-based, matching Calendar.MONTH. For example, year 1990,
                // month 4, day 7 is written as "1990-05-07". The time of day stays that of now but
                // is not part of the text.
                binding.editDOB.setText(AppUtils.formatDate(selectedDate.timeInMillis, "yyyy-MM-dd"))
                binding.layoutDOB.setError("")
                binding.layoutDOB.setErrorEnabled(false)
            },
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH)
        )
        // Birth dates in the future cannot be picked
        datePicker.datePicker.maxDate = Calendar.getInstance().timeInMillis
        datePicker.show()
    }

    fun showSuccessDialog() {
        val alertDialog = MaterialAlertDialogBuilder(currentActivity())
        alertDialog.setTitle(getString(R.string.request_submitted_title))
        // Together with setCanceledOnTouchOutside(false) below, this leaves the OK button as the
        // only way to close the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setMessage(getString(R.string.request_submitted_message))
        // Confirming signs the user out and returns to the sign-up screen
        alertDialog.setPositiveButton(getString(R.string.dialog_ok)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            AppUtils.clearSession(currentActivity())
            // Sends the "finish_activity" action to any receivers registered with the local
            // broadcast manager, before the sign-up screen is launched.
            LocalBroadcastManager.getInstance(currentActivity()).sendBroadcast(Intent("finish_activity"))
            val intent = Intent(currentActivity(), SignupActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, if a sign-up activity is already in the task, the
                // activities above it are finished and that instance receives this intent instead
                // of a new one being created.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            AppUtils.launchActivity(this@BecomeTeacherActivity, intent)
            AppUtils.showToast(this@BecomeTeacherActivity, getString(R.string.signup_redirect_toast))
        }
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    fun showGenderPicker() {
        val options = arrayOf(
            getString(R.string.gender_male),
            getString(R.string.gender_female),
            getString(R.string.gender_other)
        )
        val dialog = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.select_gender_title))
            .setSingleChoiceItems(options, selectedGender) { dialogInterface, which ->
                selectedGender = which
                binding.editGender.setText(options[which])
                binding.layoutGender.setError("")
                binding.layoutGender.isErrorEnabled = false
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> }
            .setCancelable(true)
            .create()
        dialog.show()
    }

    /**
     * Checks the fields in a fixed order (birth date, gender, bio, attainment) and stops at the
     * first empty one, so at most one error is shown per tap. Only emptiness is tested, so text
     * made of spaces passes.
     */
    private fun validateInputs(): Boolean {
        return if (binding.editDOB.text.toString().isEmpty()) {
            binding.layoutDOB.isErrorEnabled = true
            binding.layoutDOB.error = getString(R.string.error_birth_date_required)
            false
        } else if (binding.editGender.text.toString().isEmpty()) {
            binding.layoutGender.isErrorEnabled = true
            binding.layoutGender.error = getString(R.string.error_gender_required)
            false
        } else if (binding.editBio.text.toString().isEmpty()) {
            binding.layoutBio.isErrorEnabled = true
            binding.layoutBio.error = getString(R.string.error_bio_required)
            false
        } else {
            if (binding.editAttainment.text.toString().isEmpty()) {
                binding.layoutAttainment.isErrorEnabled = true
                binding.layoutAttainment.error = getString(R.string.error_attainment_required)
            } else {
                // Reached only when all four required fields have text; every other path ends in
                // false.
                return true
            }
            false
        }
    }

    inner class ResponseCallback(context: Activity) : ApiCallback(context) {
        override fun onError(response: String, code: Int) {}
        override fun onComplete() { hideProgress() }
        override fun onSuccess(response: String) {
            try {
                // An empty response body is treated as no result and shows nothing.
                if (response.length > 0) { showSuccessDialog() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
