/*
 * Runs a PayPal payment inside a WebView and reports completion back to the caller. onInit reads
 * "paymentLink", "frequency" and "amount" from the intent before setupWebView loads the link,
 * because the load and the later result both use them. Every started and finished page is logged.
 * The first finished page whose URL contains "callback" ends the activity with RESULT_OK, echoing
 * frequency and amount back as extras.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityPaypalBinding
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils

class PaypalActivity : BaseActivity<ActivityPaypalBinding>() {
  override val bindingInflater: (LayoutInflater) -> ActivityPaypalBinding = ActivityPaypalBinding::inflate
  private var paymentLink: String = ""
  /**
   * Readable from outside but set only from the intent extras, and empty when the extra is
   * missing.
   */
  var frequency = ""
    private set
  var amount = ""
    private set
  private fun setupWebView() {
    setToolbarTitle(getString(R.string.paypal_payment))
    binding.webView.webViewClient = object : WebViewClient() {
      override fun onLoadResource(view: WebView, url: String) {
        super.onLoadResource(view, url)
      }

      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        AppLogger.log("webview url", url)
        // The match ignores case and can fall anywhere in the URL, so a page ending in
        // "/CallBack?status=done" also counts.
        if (url.contains("callback", true)) {
          setResult(
              Activity.RESULT_OK,
              Intent().putExtra("frequency", frequency).putExtra("amount", amount)
          )
          AppUtils.closeActivity(this@PaypalActivity)
        }
      }

      override fun onPageStarted(
          view: WebView,
          url: String,
          favicon: Bitmap?
      ) {
        super.onPageStarted(view, url, favicon)
        AppLogger.log("url", url)
      }

      override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest
      ): Boolean {
        // Returning the default keeps every navigation inside this WebView, including the redirect
        // to the callback page, so onPageFinished gets to see it.
        return super.shouldOverrideUrlLoading(view, request)
      }
    }
    binding.webView.loadUrl(paymentLink)
  }

  private fun loadIntentExtras() {
    try {
      if (intent.extras != null) {
        if (intent.extras!!.containsKey("paymentLink")) {
          this.paymentLink = intent.getStringExtra("paymentLink")!!
        }
        if (intent.extras!!.containsKey("frequency")) {
          this.frequency = intent.getStringExtra("frequency")!!
        }
        if (intent.extras!!.containsKey("amount")) {
          this.amount = intent.getStringExtra("amount")!!
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onInit() {
    setupToolbar()
    loadIntentExtras()
    setupWebView()
  }
}
