/*
 * Lets the user view and edit their profile, then posts the changes as one multipart request.
 * initViews reads whether this is a child account, and populateFields uses that to choose which
 * fields the saved user fills: alternate email, age group and introduction for a child; bio,
 * attainment, video and birth date otherwise. The avatar goes from the photo picker to UCrop, and
 * a finished crop becomes photoFile, which submitProfile uploads. The delete dialog either asks
 * for email verification or logs out to signup. A local receiver for "update_profile" is
 * registered in onInit and unregistered in onDestroy.
 */
package com.ralvenix

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityProfileBinding
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.yalantis.ucrop.UCrop
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.UUID

class ProfileActivity : BaseActivity<ActivityProfileBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityProfileBinding = ActivityProfileBinding::inflate
    /**
     * Registered in onInit and unregistered in onDestroy, so it only receives while this activity
     * exists.
     */
    private lateinit var commonReceiver: CommonReceiver
    /**
     * Set in initViews before populateFields runs. It decides field visibility, which checks
     * validateForm runs and which form parts submitProfile sends.
     */
    private var isChildAccount = false

    /**
     * Null until a crop succeeds in this session. While it is null, submitProfile sends no
     * profileImage part.
     */
    private var photoFile: File? = null
    /**
     * Set before each crop launches, even if that crop is later cancelled. photoFile then keeps
     * the last successful crop, not this path.
     */
    private var cropFile: File? = null

    /**
     * Both launchers are created as property initializers, so they are registered before the
     * activity starts, as the Activity Result API requires.
     */
    private val cropLauncher = registerForActivityResult(StartActivityForResult()) {
        onCropResult(it)
    }

    /**
     * uri is null when the user closes the picker without choosing anything; startCrop only logs
     * that case.
     */
    private val photoPickerLauncher = registerForActivityResult(PickVisualMedia()) { uri ->
        startCrop(uri)
    }

    /**
     * Registers the receiver first, so an "update_profile" broadcast sent while the screen is open
     * is always heard.
     */
    override fun onInit() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("update_profile")
        commonReceiver = CommonReceiver()
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(commonReceiver, intentFilter)
        setupToolbar(10)
        initViews()
    }

    private fun initViews() {
        setToolbarTitle(getString(R.string.profile))
        // This must be read before the delete link's visibility is set and before populateFields
        // runs, because both depend on it.
        isChildAccount = AppUtils.isChildAccount(currentActivity())
        binding.imgEdit.setOnClickListener(::onAvatarClick)
        binding.tvDelete.visibility = if (isChildAccount) View.VISIBLE else View.GONE
        binding.tvDelete.setOnClickListener(::onDeleteClick)
        // This watcher and the four below clear a field's error as soon as its text changes. An
        // error set by validateForm therefore disappears once the user edits that field.
        binding.editFName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.tilFName.error = ""
                binding.tilFName.isErrorEnabled = false
            }
        })
        binding.editLName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.tilLName.error = ""
                binding.tilLName.isErrorEnabled = false
            }
        })
        binding.editAlternateEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.tilAlternate.error = ""
                binding.tilAlternate.isErrorEnabled = false
            }
        })
        binding.editBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.tilBio.error = ""
                binding.tilBio.isErrorEnabled = false
            }
        })
        binding.editAttainment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.tilAttainment.error = ""
                binding.tilAttainment.isErrorEnabled = false
            }
        })
        // Runs last because it relies on isChildAccount and the visibility settings made above.
        // Its setText calls also fire the watchers, which only clear errors.
        populateFields()
    }

    private fun onAvatarClick(view: View) {
        // ImageOnly limits the system picker to images. The chosen uri goes to startCrop through
        // photoPickerLauncher.
        photoPickerLauncher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
    }

    /**
     * Asks for a square crop with a circular overlay, and the output is limited to at most 700 by
     * 700 pixels.
     */
    private fun startCrop(uri: Uri?) {
        uri?.let {
            val options = UCrop.Options()
            options.setCircleDimmedLayer(true)
            options.withAspectRatio(1f, 1f)
            options.withMaxResultSize(700, 700)

            // Each crop writes to a new random file in cacheDir, so a second pick never overwrites
            // the first. A finished crop makes it photoFile, the file submitProfile uploads.
            cropFile = File(cacheDir, "${UUID.randomUUID()}.jpg")
            val destinationUri = Uri.fromFile(cropFile)

            val uCrop = UCrop.of(it, destinationUri)
                .withOptions(options)
            cropLauncher.launch(uCrop.getIntent(currentActivity()))

        } ?: AppLogger.log("PhotoPicker", "No media selected")
    }

    /**
     * RESULT_OK with data promotes cropFile to photoFile and previews the UCrop output.
     * RESULT_ERROR shows the crop error's message. Any other code, such as a cancel, changes
     * nothing.
     */
    private fun onCropResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            if(result.data != null) {
                photoFile = cropFile
                val resultUri = UCrop.getOutput(result.data!!)
                binding.imgProfile.setImageURI(resultUri)
            }
        } else if (result.resultCode == UCrop.RESULT_ERROR) {
            val cropError = UCrop.getError(result.data!!)
            AppUtils.showToast(this, cropError!!.message)
        }
    }

    private fun onDeleteClick(view: View) {
        showEmailDialog()
    }

    /**
     * Shows progress, then builds the form from the current fields and enqueues the request. Any
     * exception thrown while building is only printed.
     */
    private fun submitProfile() {
        try {
            showProgress()
            val builder = RequestBuilder.multipartBuilder(currentActivity())
            builder.addFormDataPart("firstName", AppUtils.textOf(binding.editFName))
            builder.addFormDataPart("lastName", AppUtils.textOf(binding.editLName))
            builder.addFormDataPart("timezone", AppUtils.getTimeZone())
            builder.addFormDataPart("language", AppUtils.getLanguage(currentActivity()))
            builder.addFormDataPart("introduction", AppUtils.textOf(binding.editIntroduction))
            // Email is sent only when the field has text. populateFields leaves the field editable
            // only when the saved user has no email.
            if(binding.editEmail.text.toString().isNotEmpty()) {
                builder.addFormDataPart("email", AppUtils.textOf(binding.editEmail))
            }
            if (isChildAccount) {
                builder.addFormDataPart("altEmail", binding.editAlternateEmail.text.toString().trim())
                // An unchecked group maps to "kid". validateForm already rejects a child account
                // with no age selected, so that path is not reached through the save action.
                val ageGroupString = when (binding.grpAge.checkedButtonId) {
                    R.id.btnAdult -> "adult"
                    R.id.btnTeen -> "teen"
                    else -> "kid"
                }
                builder.addFormDataPart("ageGroup", ageGroupString)
            } else {
                builder.addFormDataPart("introductionVideo", binding.editVideo.text.toString().trim())
                builder.addFormDataPart("bio", AppUtils.textOf(binding.editBio))
                builder.addFormDataPart("attainment", AppUtils.textOf(binding.editAttainment))
            }

            // profileImage is attached only once a crop has finished in this session.
            photoFile?.let {
                builder.addFormDataPart("profileImage", it.name, it.asRequestBody(AppUtils.getMimeType(it.path).toMediaType()))
            }

            // The call is asynchronous. Success, failure and hiding progress are all handled by
            // UpdateProfileCallback.
            val call = ApiClient.post(currentActivity(), builder.build(), ApiEndpoints.profileUpdateUrl())
            call.enqueue(UpdateProfileCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the profile update response. onComplete hides the progress that submitProfile showed.
     */
    inner class UpdateProfileCallback(context: Activity) : ApiCallback(context) {

        /**
         * Parsing comes first, so malformed JSON throws before the toast, the save and the
         * broadcast, and that exception is only printed. An empty response does nothing here;
         * onComplete still hides progress.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val model = Gson().fromJson(response, UserRes::class.java)
                    AppUtils.showToast(
                        this@ProfileActivity,
                        this@ProfileActivity.getString(R.string.profile_updated)
                    )
                    // Stores the raw response under "user_response", which other screens can read
                    // back as the current user.
                    AppUtils.savePreference(
                        this@ProfileActivity,
                        "user_response",
                        response
                    )
                    // This broadcast has no "isEmailAdded" extra. CommonReceiver here reads it as
                    // false and does not log out.
                    val broadcastIntent = Intent("update_profile")
                    LocalBroadcastManager.getInstance(currentActivity()).sendBroadcast(broadcastIntent)
                    AppUtils.closeActivity(this@ProfileActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String, statusCode: Int) {

        }

        override fun onComplete() {
            hideProgress()
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time. For example, with an empty first name and an invalid alternate email, only the
     * first-name error appears.
     */
    private fun validateForm(): Boolean {
        if (binding.editEmail.text.toString().isNotEmpty()) {
            val emailString = binding.editEmail.text.toString().trim()
            if (!AppUtils.isValidEmail(emailString)) {
                binding.tilEmail.isErrorEnabled = true
                binding.tilEmail.error = getString(R.string.invalid_email)
                return false
            }
        }
        // tilLName is hidden only for child accounts with no saved last name. In that case the
        // single field is labelled "name", and its error message matches that label.
        if (binding.tilLName.visibility == View.VISIBLE) {
            if (binding.editFName.text.toString().isEmpty()) {
                binding.tilFName.isErrorEnabled = true
                binding.tilFName.error = getString(R.string.enter_first_name)
                return false
            }
        } else {
            if (binding.editFName.text.toString().isEmpty()) {
                binding.tilFName.isErrorEnabled = true
                binding.tilFName.error = getString(R.string.enter_name)
                return false
            }
        }
        if (binding.tilLName.visibility == View.VISIBLE) {
            if (binding.editLName.text.toString().isEmpty()) {
                binding.tilLName.isErrorEnabled = true
                binding.tilLName.error = getString(R.string.enter_last_name)
                return false
            }
        }
        // Bio and attainment are required only for non-child accounts, matching the fields
        // populateFields shows for them.
        if (!isChildAccount) {
            if (binding.editBio.text.toString().isEmpty()) {
                binding.tilBio.isErrorEnabled = true
                binding.tilBio.error = getString(R.string.enter_bio)
                return false
            }
            if (binding.editAttainment.text.toString().isEmpty()) {
                binding.tilAttainment.isErrorEnabled = true
                binding.tilAttainment.error = getString(R.string.enter_attainment)
                return false
            }
        }
        // The alternate email is optional. When given, it must be a valid address and must not
        // match the primary email, as judged by AppUtils.matches.
        if (binding.editAlternateEmail.text.toString().isNotEmpty()) {
            if(!AppUtils.isValidEmail(AppUtils.textOf(binding.editAlternateEmail))) {
                binding.tilAlternate.isErrorEnabled = true
                binding.tilAlternate.error = getString(R.string.invalid_email)
                return false
            }
            if(AppUtils.matches(binding.editAlternateEmail, binding.editEmail)) {
                binding.tilAlternate.isErrorEnabled = true
                binding.tilAlternate.error = getString(R.string.alternate_email_same_as_email)
                return false
            }
        }
        // A child account must pick an age group, because submitProfile always sends one for child
        // accounts.
        if(isChildAccount && binding.grpAge.checkedButtonIds.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.select_age_group))
            return false
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Save submits only when validation passes. Either way, the result of super is
            // returned.
            R.id.action_save -> if (validateForm()) submitProfile()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when there is no saved user. Every null text is turned into an empty string
     * before setText.
     */
    fun populateFields() {
        val savedUser = AppUtils.getSavedUser(currentActivity())
        savedUser?.let { user ->
            binding.editFName.setText(user.user.firstname ?: "")
            // The email field stays editable only when the saved email is null or empty. Otherwise
            // it is shown but locked.
            binding.editEmail.isEnabled = user.user.email == null || user.user.email!!.isEmpty()
            binding.editEmail.setText(user.user.email ?: "")
            // The country code loses its plus sign before conversion. For example, "+44" becomes
            // 44, which selects that country's dialling code.
            if (user.user.userDetails.countryCode.isNotEmpty()) {
                binding.ccp.setCountryForPhoneCode(
                    user.user.userDetails.countryCode.replace("+", "").toInt()
                )
            }

            if (user.user.userDetails.mobile.isNotEmpty()) {
                binding.editPhone.setText(user.user.userDetails.mobile ?: "")
            }

            if (!user.user.userDetails.altEmail.isNullOrEmpty()) {
                binding.editAlternateEmail.setText(user.user.userDetails.altEmail ?: "")
            }

            if (!user.user.profileImage.isNullOrEmpty()) {
                AppUtils.loadImage(binding.imgProfile, user.user.profileImage, R.mipmap.ic_user_placeholder)
            }
            // Child layout: birth date is hidden, and alternate email, age group and introduction
            // are shown.
            if (isChildAccount) {
                binding.llDOB.visibility = View.GONE
                binding.tilAlternate.visibility = View.VISIBLE
                binding.grpAge.visibility = View.VISIBLE
                binding.editIntroduction.visibility = View.VISIBLE
                // With no saved last name, the last-name field is hidden and the first-name field
                // is relabelled, which changes the branch validateForm takes.
                if (!user.user.lastname.isNullOrEmpty()) {
                    binding.editLName.setText(user.user.lastname ?: "")
                } else {
                    binding.tilLName.visibility = View.GONE
                    binding.tilFName.hint = getString(R.string.name)
                }
                if (!user.user.studentOptions.introduction.isNullOrEmpty()) {
                    binding.editIntroduction.setText(user.user.studentOptions.introduction ?: "")
                }
                if (user.user.userDetails.ageGroup.isNotEmpty()) {
                    // Any non-empty value other than "adult" or "teen" checks the kid button.
                    when (user.user.userDetails.ageGroup) {
                        "adult" -> binding.grpAge.check(R.id.btnAdult)
                        "teen" -> binding.grpAge.check(R.id.btnTeen)
                        else -> binding.grpAge.check(R.id.btnKid)
                    }
                }
            } else {
                // Non-child layout: shows video, bio and attainment, hides the child-only fields,
                // and always fills last name and birth date.
                binding.tilAlternate.visibility = View.GONE
                binding.tilVideo.visibility = View.VISIBLE
                binding.tilBio.visibility = View.VISIBLE
                binding.tilAttainment.visibility = View.VISIBLE
                binding.grpAge.visibility = View.GONE
                binding.editIntroduction.visibility = View.GONE
                binding.editLName.setText(user.user.lastname ?: "")
                binding.editDOB.setText(user.user.userDetails.birthDate ?: "")
                binding.editBio.setText(user.user.teacherOptions.bio ?: "")
                binding.editAttainment.setText(user.user.teacherOptions.attainment ?: "")
                binding.editVideo.setText(user.user.teacherOptions.introductionVideo ?: "")
            }
        }
    }

    inner class CommonReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if ("update_profile".equals(intent.action, ignoreCase = true)) {
                    // Logs out only when the sender set "isEmailAdded" to true; the extra defaults
                    // to false.
                    if (intent.getBooleanExtra("isEmailAdded", false)) {
                        logoutToSignup()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears the session, tells other screens to finish, then opens
     * SignupActivity with CLEAR_TOP and SINGLE_TOP.
     */
    fun logoutToSignup() {
        // Hides any progress still showing, because this can run while a request is pending.
        hideProgress()
        AppUtils.clearSession(currentActivity())
        // Sends "finish_activity" so other screens listening on the local broadcast manager can
        // close before signup opens.
        val broadcastIntent = Intent("finish_activity")
        LocalBroadcastManager.getInstance(currentActivity()).sendBroadcast(broadcastIntent)
        val intent = Intent(currentActivity(), SignupActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        AppUtils.launchActivity(this, intent)
    }

    /**
     * Assigned in showEmailDialog before show(). The watcher and onEmailDialogConfirm read it only
     * after that, once the user types or taps.
     */
    lateinit var dialog: AlertDialog

    fun showEmailDialog() {
        val view = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_delete_account, null, false)
        val text = view.findViewById<TextView>(R.id.tvMessage)
        val email = view.findViewById<TextInputEditText>(R.id.editEmail)
        val emailHint = view.findViewById<TextView>(R.id.tvEmailHint)
        // A saved user is required here; if getSavedUser returns null, the non-null assertion
        // throws.
        val user = AppUtils.getSavedUser(currentActivity())!!
        if (user.user.email == null || user.user.email!!.isEmpty()) {
            emailHint.text = getString(R.string.enter_email)
        }
        val finalMsg = getString(R.string.delete_account_message) + "\n\n" + getString(R.string.delete_account_note)
        text.text = finalMsg
        email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Without a saved email any valid (or no) email is accepted; otherwise it must be retyped exactly
                if (user.user.email == null || user.user.email!!.isEmpty()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                        s.toString() == "" || AppUtils.isValidEmail(s.toString())
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                        s.toString() == user.user.email
                }
            }
        })
        // The positive button is given a null listener and replaced after show(). Its own listener
        // does not dismiss the dialog automatically, so onEmailDialogConfirm dismisses it.
        dialog =
            MaterialAlertDialogBuilder(currentActivity()).setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), null).setView(view)
                .create()
        dialog.show()
        // getButton returns the button only after show(), so the initial enabled state and the
        // click listener are set after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
            user.user.email == null || user.user.email!!.isEmpty()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { onEmailDialogConfirm(user, email, it) }

    }

    /**
     * Three outcomes. With no saved email and a typed email, email verification is requested. With
     * no saved email and nothing typed, the user is logged out. With a saved email, which must
     * already match to enable the button, the user is logged out.
     */
    private fun onEmailDialogConfirm(
        user: UserRes,
        email: TextInputEditText,
        view: View?
    ) {
        dialog.dismiss()
        if (user.user.email == null || user.user.email!!.isEmpty()) {
            if (email.text.toString().isNotEmpty()) {
                val emailStr = email.text.toString().trim()
                // The typed email is trimmed before it is passed on, with null as the second
                // argument.
                requestEmailVerification(emailStr, null)
            } else {
                logoutToSignup()
            }
        } else {
            logoutToSignup()
        }
    }

    /**
     * commonReceiver is lateinit. If onInit never ran, reading it throws
     * UninitializedPropertyAccessException, which is caught here so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            // Must be paired with the registration in onInit; if it is not unregistered, the
            // manager keeps a reference to this receiver.
            LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(commonReceiver)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
