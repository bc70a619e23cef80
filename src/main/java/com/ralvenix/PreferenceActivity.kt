/*
 * Loads, shows and saves the user's session preferences: a set of expectation checkboxes and one
 * teacher-gender choice. onInit wires the controls and starts a GET. Its SessionCallback parses
 * the answer, caches the raw JSON under "session_preferences" and ticks controls whose localized
 * strings appear in it. Saving turns the controls back into those same strings. The pendingSave
 * flag links load and save: a failed load sets it so the next save uses POST instead of PUT, and a
 * dispatched save clears it. The form stays hidden until loading finishes.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityPreferenceBinding
import android.app.Activity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import com.google.gson.Gson
import com.ralvenix.objects.SessionPreferencesRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONArray
import org.json.JSONObject
import com.ralvenix.objects.Res

class PreferenceActivity : BaseActivity<ActivityPreferenceBinding>() {
  override val bindingInflater: (LayoutInflater) -> ActivityPreferenceBinding = ActivityPreferenceBinding::inflate
  /**
   * Set only by a failed load; read and cleared in onOptionsItemSelected.
   */
  var pendingSave = false
  var sessionPreferences: SessionPreferencesRes? = null
  inner class SessionCallback : ApiCallback {
    constructor(context: Activity) : super(context, false)

    override fun onError(response: String, code: Int) {
      // Any error, whatever its code, marks the preferences as not yet stored, so the next save
      // creates them.
      pendingSave = true
    }

    override fun onComplete() {
      // Runs after success or error, so the form becomes visible even when nothing was loaded,
      // showing its layout defaults.
      hideProgress()
      (this@PreferenceActivity.binding.llMain ?: return)
        .apply { visibility = View.VISIBLE }
    }

    override fun onSuccess(response: String) {
      try {
        // An empty body leaves the form as laid out and caches nothing; if Gson cannot parse the
        // body, it throws before the cache write and the catch logs it.
        if (response.length > 0) {
          sessionPreferences =
              Gson().fromJson(response, SessionPreferencesRes::class.java)
          AppUtils.savePreference(
              this@PreferenceActivity, "session_preferences", response
          )
          applySessionPreferences(sessionPreferences!!)
        }
      } catch (main_exception: Exception) {
        main_exception.printStackTrace()
      }
    }
  }

  private fun setupListeners() {
    (this@PreferenceActivity.binding.llMain ?: return)
      .apply { visibility = View.GONE }

    setToolbarTitle(getString(R.string.preferences))
    // Checking either of these two boxes unchecks the other; unchecking does nothing, so at most
    // one stays set, though both may be clear.
    binding.cbViewMyRate.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked) {
        binding.cbEmailWhenLive.isChecked = false
      }
    }
    binding.cbEmailWhenLive.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked) {
        binding.cbViewMyRate.isChecked = false
      }
    }
    loadSessionPreferences()
  }
  private fun onOptionChecked(button: CompoundButton, isChecked: Boolean) {
    if (isChecked) {
      onAnyPreferenceChecked()
    }
  }

  fun applySessionPreferences(sessionPreferences: SessionPreferencesRes) {
    (this@PreferenceActivity.binding.llMain ?: return)
      .apply { visibility = View.VISIBLE }
    // apply session preference here
    if (sessionPreferences.data.expectations != null && sessionPreferences.data.expectations!!.isNotEmpty()) {
      // Matching is by exact text of the current locale's string, the same text
      // onOptionsItemSelected sends when saving.
      binding.cbViewMyRate.isChecked = sessionPreferences.data.expectations!!.contains(getString(R.string.let_lessons_view_my_rate))
      // The listeners from setupListeners are already attached, so if the list holds both this
      // text and the view-my-rate text, ticking this box clears cbViewMyRate and only this one
      // stays set.
      binding.cbEmailWhenLive.isChecked = sessionPreferences.data.expectations!!.contains(
          getString(
              R.string.let_lessons_email_me_when_they_go_live
          )
      )
      binding.cbSeeMyProfile.isChecked = sessionPreferences.data.expectations!!.contains(
          getString(
              R.string.let_lessons_see_my_profile
          )
      )
      binding.cbViewMyRatings.isChecked = sessionPreferences.data.expectations!!.contains(
          getString(
              R.string.let_lessons_view_my_ratings
          )
      )
    }
    // Each radio is set from an equality test, so an unrecognized value clears all five, while a
    // null value leaves them untouched.
    if (sessionPreferences.data.teacherSexPreference != null) {
      binding.rbMale.isChecked =
          sessionPreferences.data.teacherSexPreference == getString(R.string.male)
      binding.rbFemale.isChecked =
          sessionPreferences.data.teacherSexPreference == getString(R.string.female)
      binding.rbMismatch.isChecked =
          sessionPreferences.data.teacherSexPreference == getString(R.string.mismatch_preference)
      binding.rbNoPreference.isChecked =
          sessionPreferences.data.teacherSexPreference == getString(R.string.no_preference)
      binding.rbAny.isChecked =
          sessionPreferences.data.teacherSexPreference == (getString(R.string.any))
    }
    // Attached after the restore above, so restoring "any" does not run onAnyPreferenceChecked;
    // from then on, checking rbAny clears the other four.
    binding.rbAny.setOnCheckedChangeListener { buttonView, isChecked ->
      onOptionChecked(buttonView, isChecked)
    }
  }

  fun loadSessionPreferences() {
    try {
      showProgress()
      val params = RequestBuilder.buildUrl(
          currentActivity(), ApiEndpoints.sessionPreferencesUrl()
      )
      val apiCall =
          ApiClient.get(currentActivity(), params.toString())
      apiCall.enqueue(SessionCallback(currentActivity()))
    } catch (main_exception: Exception) {
      main_exception.printStackTrace()
    }
  }

  override fun onInit() {
    setupToolbar(4)
    setupNavigation()
    setupListeners()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_save, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.action_save) {
      val expectations = JSONArray()
      if (binding.cbViewMyRate.isChecked) {
        expectations.put(getString(R.string.let_lessons_view_my_rate))
      }
      if (binding.cbEmailWhenLive.isChecked) {
        expectations.put(
            getString(
                R.string.let_lessons_email_me_when_they_go_live
            )
        )
      }
      if (binding.cbSeeMyProfile.isChecked) {
        expectations.put(
            getString(
                R.string.let_lessons_see_my_profile
            )
        )
      }
      if (binding.cbViewMyRatings.isChecked) {
        expectations.put(
            getString(
                R.string.let_lessons_view_my_ratings
            )
        )
      }
      var teacher_sex_preference = ""
      // The radios are tested in order and each match overwrites the previous one, so the last
      // checked one wins: with rbMale and rbAny both checked the value is the "any" string, and
      // with none checked it stays "".
      teacher_sex_preference =
          if (binding.rbMale.isChecked) getString(R.string.male) else teacher_sex_preference
      teacher_sex_preference =
          if (binding.rbFemale.isChecked) getString(R.string.female) else teacher_sex_preference
      teacher_sex_preference =
          if (binding.rbMismatch.isChecked) getString(
              R.string.mismatch_preference
          ) else teacher_sex_preference
      teacher_sex_preference =
          if (binding.rbNoPreference.isChecked) getString(
              R.string.no_preference
          ) else teacher_sex_preference
      teacher_sex_preference =
          if (binding.rbAny.isChecked) getString(R.string.any) else teacher_sex_preference
      // At least one expectation is required; the gender may be empty and is then sent as "".
      if (expectations.length() == 0) {
        AppUtils.showToast(
            this, getString(R.string.select_at_least_one_preference)
        )
      } else {
          updateSessionPreferences(
              expectations, teacher_sex_preference, pendingSave
        )
        // Cleared as soon as the request is queued, before its result arrives, so every later save
        // on this screen uses PUT.
        pendingSave = false
      }
    }
    return super.onOptionsItemSelected(item)
  }

  /** "Any" teacher: the other gender choices are cleared. */
  private fun onAnyPreferenceChecked() {
    // Only these four are cleared; rbAny, whose check led here, stays set.
    binding.rbMale.isChecked = false
    binding.rbFemale.isChecked = false
    binding.rbMismatch.isChecked = false
    binding.rbNoPreference.isChecked = false
  }

  /**
   * Saves the expectations and the teacher's gender: created ([isNew], when the load found none)
   * or updated. The server's answer is kept as the loaded preferences are.
   */
  private fun updateSessionPreferences(expectations: JSONArray, teacherSexPreference: String, isNew: Boolean) {
    showProgress()
    val body = RequestBuilder.build(
        currentActivity(),
        JSONObject().put("expectations", expectations).put("teacher_sex_preference", teacherSexPreference)
    )
    val url = ApiEndpoints.sessionPreferencesUrl()
    // The same URL serves both calls: POST on the first save after a failed load, PUT otherwise.
    val call = if (isNew) ApiClient.post(currentActivity(), body, url) else ApiClient.put(currentActivity(), body, url)
    call.enqueue(object : ApiCallback(currentActivity()) {
      override fun onSuccess(response: String) {
        AppUtils.savePreference(this@PreferenceActivity, "session_preferences", response)
        // The raw text is cached before it is parsed for the toast's message field.
        AppUtils.showToast(this@PreferenceActivity, Gson().fromJson(response, Res::class.java).message)
      }

      override fun onComplete() {
        hideProgress()
      }
    })
  }
}
