package com.ralvenix

import databinding.ActivityPdfViewerBinding
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import com.rajat.pdfviewer.PdfRendererView
import java.util.Locale

class PDFViewerActivity : BaseActivity(),TextToSpeech.OnInitListener {
  override val bindingInflater: (LayoutInflater) -> ActivityPdfViewerBinding = ActivityPdfViewerBinding::inflate
  private var link = ""
  private var title = ""
  private var tts: TextToSpeech? = null
  private fun initPdfViewer() {
    setScreenTitle(this.title)
    tts = TextToSpeech(this, this)
    binding.pdfView.m(
        link,
        n8.c_2.NORMAL,
        n8.b_2.INTERNAL
    )
    binding.pdfView.setStatusListener(object : PdfRendererView.StatusListener {
      override fun onPdfLoadStart() {
        super.onPdfLoadStart()
        showProgress()
      }

      override fun onPdfLoadSuccess() {
        super.onPdfLoadSuccess()
        hideProgress()
      }
    })
  }

  private fun loadIntentExtras() {
    try {
      if (intent.extras != null) {
        if (intent.extras!!.containsKey("title")) {
          this.title = intent.getStringExtra("title")!!
        }
        if (intent.extras!!.containsKey("link")) {
          this.link = intent.getStringExtra("link")!!
        }
      }
    } catch (main_exception: Exception) {
      main_exception.printStackTrace()
    }
  }

  override fun setupContent() {
    setupDefaultToolbar()
    loadIntentExtras()
    initPdfViewer()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(MenuIds.menu_pdf_viewer, menu)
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
    if (status == TextToSpeech.SUCCESS) {
      tts?.setLanguage(Locale.US)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == IdIds.action_speak && tts != null) {
      tts!!.speak(title.trim(), TextToSpeech.QUEUE_FLUSH, null, null)
    }
    return super.onOptionsItemSelected(item)
  }
}
