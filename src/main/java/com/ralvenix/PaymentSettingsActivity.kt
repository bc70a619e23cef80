/*
 * Lets the user enter a PayPal email and saves it from the toolbar's save action. Tapping save
 * first checks that the field is not empty, marking and focusing it otherwise. Only then does it
 * show progress and hand a JSON body with the email under "payPalEmail" to
 * RequestBuilder.updatePaymentSettings.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityPaymentSettingsBinding
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

class PaymentSettingsActivity : BaseActivity<ActivityPaymentSettingsBinding>() {
  override val bindingInflater: (LayoutInflater) -> ActivityPaymentSettingsBinding = ActivityPaymentSettingsBinding::inflate
  private fun setTitleFromResources() {
    setToolbarTitle(getString(R.string.payment_settings))
  }

  private fun savePaypalEmail() {
    try {
      showProgress()
      val requestObject = JSONObject()
      requestObject.put("payPalEmail", AppUtils.textOf(binding.editPayPal))
      RequestBuilder.updatePaymentSettings(currentActivity(), requestObject)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun validatePayPalEmail(): Boolean {
    // Only emptiness is checked: any non-empty text, even a single space, passes.
    if (binding.editPayPal.text.toString().length == 0) {
      binding.editPayPal.error = getString(R.string.please_fill_required_information)
      binding.editPayPal.requestFocus()
      return false
    }
    return true
  }

  override fun onInit() {
    setupToolbar(4)
    setTitleFromResources()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_save, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.action_save) {
      // method return true if user data entered properly.
      if (validatePayPalEmail()) {
        savePaypalEmail()
      }
    }
    // The super call runs whether or not a save was attempted, so the base class still sees every
    // item.
    return super.onOptionsItemSelected(item)
  }
}
