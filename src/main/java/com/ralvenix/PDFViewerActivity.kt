/*
 * Shows a PDF fetched from a link passed in the launching intent and can read the document's title
 * aloud. onInit reads the "title" and "link" extras first, then builds the viewer and the
 * TextToSpeech engine, because both use those values. The viewer's status callbacks drive the
 * progress indicator and show a toast on failure. The speech engine is created here, set to US
 * English once it is ready, and stopped and released in onDestroy.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityPdfViewerBinding
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.rajat.pdfviewer.PdfRendererView
import com.ralvenix.utils.AppUtils
import java.util.Locale

class PDFViewerActivity : BaseActivity<ActivityPdfViewerBinding>(),TextToSpeech.OnInitListener {
  override val bindingInflater: (LayoutInflater) -> ActivityPdfViewerBinding = ActivityPdfViewerBinding::inflate
  private var link = ""
  private var title = ""
  private var tts: TextToSpeech? = null
  private fun initPdfViewer() {
    setToolbarTitle(this.title)
    // The activity is its own init listener, so onInit(status) runs once the engine has started or
    // failed.
    tts = TextToSpeech(this, this)
    binding.pdfView.initWithUrl(
        link,
        lifecycleCoroutineScope = lifecycleScope,
        lifecycle = lifecycle
    )
    binding.pdfView.statusListener = object : PdfRendererView.StatusCallBack {
      override fun onPdfLoadStart() {
        super.onPdfLoadStart()
        showProgress()
      }

      override fun onPdfLoadSuccess(absolutePath: String) {
        super.onPdfLoadSuccess(absolutePath)
        hideProgress()
      }

      override fun onError(error: Throwable) {
        super.onError(error)
        hideProgress()
        AppUtils.showToast(this@PDFViewerActivity, getString(R.string.something_went_wrong))
      }
    }
  }

  private fun loadIntentExtras() {
    try {
      if (intent.extras != null) {
        if (intent.extras!!.containsKey("title")) {
          // If the "title" key holds null, !! throws and the catch below skips the "link" read,
          // leaving link empty.
          this.title = intent.getStringExtra("title")!!
        }
        if (intent.extras!!.containsKey("link")) {
          this.link = intent.getStringExtra("link")!!
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onInit() {
    setupToolbar()
    loadIntentExtras()
    initPdfViewer()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_pdf_viewer, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    if (tts != null) {
      tts?.stop()
      tts?.shutdown()
    }
    super.onDestroy()
  }
  override fun onInit(status: Int) {
    // On any status other than SUCCESS no language is set, but the speak action still calls the
    // engine because only null is checked there.
    if (status == TextToSpeech.SUCCESS) {
      tts?.setLanguage(Locale.US)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.action_speak && tts != null) {
      // QUEUE_FLUSH drops anything still being spoken, so repeated taps restart the title instead
      // of queueing it.
      tts!!.speak(title.trim(), TextToSpeech.QUEUE_FLUSH, null, null)
    }
    return super.onOptionsItemSelected(item)
  }
}
