/*
 * Shows a policies screen with buttons for the FAQ, the terms and the privacy policy. The FAQ
 * button starts FAQActivity. The other two read the app's language through AppUtils.getLanguage
 * and open a matching URL from ApiEndpoints: "iw" and "pl" get their own pages, and every other
 * language gets the default one.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityPolicyBinding
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils

class PolicyActivity : BaseActivity<ActivityPolicyBinding>() {
  override val bindingInflater: (LayoutInflater) -> ActivityPolicyBinding = ActivityPolicyBinding::inflate
  private fun setupButtons() {
    setToolbarTitle(getString(R.string.policies_text))
    binding.btnFaq.setOnClickListener { v: View ->
      AppUtils.launchActivity(
          this@PolicyActivity, Intent(
          currentActivity(), FAQActivity::class.java
      )
      )
    }
    binding.btnTerms.setOnClickListener { v: View ->
      val language = AppUtils.getLanguage(currentActivity())
      // "iw" is Java's legacy code for Hebrew; a language such as "de" falls through to the
      // default termsUrl.
      if (language == "iw") {
        AppUtils.openUrl(
            currentActivity(), ApiEndpoints.termsUrlHebrew()
        )
      } else if (language == "pl") {
        AppUtils.openUrl(
            currentActivity(), ApiEndpoints.termsUrlPolish()
        )
      } else {
        AppUtils.openUrl(
            currentActivity(), ApiEndpoints.termsUrl()
        )
      }
    }
    // Same language choice as the terms button, applied to the privacy URLs.
    binding.btnPrivacy.setOnClickListener { v: View ->
      val language = AppUtils.getLanguage(currentActivity())
      if (language == "iw") {
        AppUtils.openUrl(
            currentActivity(), ApiEndpoints.privacyUrlHebrew()
        )
      } else if (language == "pl") {
        AppUtils.openUrl(
            currentActivity(), ApiEndpoints.privacyUrlPolish()
        )
      } else {
        AppUtils.openUrl(
            currentActivity(), ApiEndpoints.privacyUrl()
        )
      }
    }
  }



  override fun onInit() {
    setupToolbar(15)
    setupNavigation()
    setupButtons()
  }
}
