/*
 * Shows an article in a WebView and reads it aloud with TextToSpeech, tracking progress word by
 * word. setupContent must run first: it creates the speech engine, wires the navigation and audio
 * buttons, and loads the HTML. For non-GRAMMAR material, each vocabulary word becomes a link whose
 * click reaches WordPopupBridge through the "Android" JavaScript interface. Once the page reports
 * full progress, ArticleValueCallback reads the body text and fills words, which speakFromIndex,
 * the seek buttons and updateProgress index through wordIndex. onInit sets the accent and
 * registers a listener whose range callbacks advance wordIndex while speech plays.
 */
package com.ralvenix.fragments

import com.ralvenix.databinding.FragArticleBinding

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralvenix.ArticleDetailActivity
import com.ralvenix.R
import com.ralvenix.objects.ArticleDetailRes
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils

import java.util.Locale

class ArticleFragment : BaseBindingFragment<FragArticleBinding>(), TextToSpeech.OnInitListener {
    override val bindingInflater = ArticleBindingInflater
    /**
     * WordPopupBridge receives this same list instance, so the bridge looks up words among the
     * items setupContent adds here.
     */
    private val vocabularies = ArrayList<ArticleDetailRes.Response.Vocabulary>()
    private var tts: TextToSpeech? = null
    var articleText = ""
    /**
     * Set only while a seek button restarts speech. The utterance listener skips its play/pause
     * icon changes while it is true.
     */
    var seeking = false
        private set
    /**
     * Index in words of the next word to speak. The seek buttons keep it within 0..words.size, a
     * range that subList in speakFromIndex needs.
     */
    var wordIndex = 0
    /**
     * Stays empty until ArticleValueCallback splits the loaded page's text on spaces. Before that,
     * speakFromIndex speaks an empty string.
     */
    var words: List<String> = emptyList()

    override fun onSetup() {

    }

    fun setupContent(data: ArticleDetailRes, materialType: String) {
        // The fragment itself is the init listener, so onInit sets the language and the progress
        // listener once the engine is ready.
        tts = TextToSpeech(requireActivity(), this)
        binding.navigation.llPrevious.visibility = View.VISIBLE
        // Grammar material gets no Previous link, and only the non-grammar branch below shows the
        // audio bar.
        if (materialType == "GRAMMAR") {
            binding.navigation.llPrevious.visibility = View.GONE
        }
        binding.navigation.llPrevious.setOnClickListener {
            (activity as ArticleDetailActivity).openPrevious()
        }

        binding.navigation.llNext.setOnClickListener {
            (activity as ArticleDetailActivity).openNext()
        }
        binding.ivPlayPause.setOnClickListener {
            // A tap while speaking stops speech and leaves wordIndex where the range callbacks
            // left it. The next tap resumes from that word.
            if (tts?.isSpeaking!!) {
                stopSpeech()
            } else {
                speakFromIndex()
            }
        }
        binding.ivRestart.setOnClickListener {
            restartSpeech()
        }
        binding.webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                try {
                    AppUtils.openUrl(requireActivity(), url)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
                // Returning true keeps the WebView on the article and hands the URL to
                // AppUtils.openUrl instead. Vocabulary links return false from their onclick, so
                // their clicks do not arrive here.
                return true
            }
        })
        binding.webView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Reads the rendered text once loading reaches 100. The callback then splits that
                // text into the words used for speech and progress.
                if (newProgress == 100) {
                    binding.webView.evaluateJavascript(
                        "(function() { return document.body.innerText; })();",
                        ArticleValueCallback(this@ArticleFragment)
                    )
                }
            }
        })
        if (materialType == "GRAMMAR") {
            binding.webView.loadHtmlContent(data.response.content)

        } else {
            binding.llAudio.visibility = View.VISIBLE;
            vocabularies.addAll(data.response.vocabulary)
            // JavaScript must be on for the links' onclick handlers and the injected
            // showAndroidToast script to run.
            binding.webView.settings.javaScriptEnabled = true
            var content = data.response.content
            // Wrap each vocabulary word in a link that opens its popup through the JS bridge
            for (i in 0..<data.response.vocabulary.size) {
                val vocabulary = data.response.vocabulary[i]
                // If the word appears with its exact case, every case variant is linked; otherwise
                // only the lowercase form is matched, case-sensitively. The href keeps the
                // original spelling so WordPopupBridge's exact comparison finds the item, while
                // the visible text is lowercased. linkWord skips links added for earlier words, so
                // no link ends up inside another.
                if (content.contains(vocabulary.word)) {
                    content = linkWord(
                        content,
                        vocabulary.word, "<a style=\"color:black;text-decoration:none;\" href=\""
                                + vocabulary.word + "\" onclick=\"showAndroidToast(this); return false;\">" + vocabulary.word.lowercase() + "</a>",
                        true
                    )
                } else {
                    content = linkWord(
                        content,
                        vocabulary.word.lowercase(),
                        "<a style=\"color:black;text-decoration:none;\" href=\""
                                + vocabulary.word + "\""
                                + " onclick=\"showAndroidToast(this); return false;\">"
                                + vocabulary.word.lowercase() + "</a>",
                        false
                    )
                }
            }
            // The script sends the clicked link's href, which is the original vocabulary word, to
            // the bridge registered below as Android.
            binding.webView.loadHtmlContent(
                content +
                        "<script type=\"text/javascript\">" +
                        "    function showAndroidToast(object) {" +
                        "        Android.showPopup(object.getAttribute(\"href\"));" +
                        "    }" +
                        "</script>"
            )
            binding.webView.addJavascriptInterface(WordPopupBridge(requireActivity(),vocabularies), "Android")

        }
        // Moves back 7 words, stopping at the start: from 20 it resumes at 13, and from 5 it
        // resumes at 0.
        binding.ivRewind.setOnClickListener { view ->
            seeking = true
            stopSpeech()
            if (wordIndex > 7) {
                wordIndex -= 7
            } else {
                wordIndex = 0
            }
            AppLogger.log("currentWordIndex", wordIndex.toString())
            speakFromIndex()
            seeking = false

        }
        // Moves forward 7 words, clamped to the end. With 100 words, 50 becomes 57, but 95 becomes
        // 100, which leaves no words to speak.
        binding.ivForward.setOnClickListener {
            seeking = true
            stopSpeech()
            if (wordIndex + 7 < words.size) {
                wordIndex += 7
            } else {
                wordIndex = words.size
            }
            AppLogger.log("currentWordIndex", wordIndex.toString())
            speakFromIndex()
            seeking = false

        }
    }

    /**
     * Replaces [word] with [link] wherever it stands as a whole word in the page's text. Tags, the
     * text of links already in the page and longer words that contain it are left as they are.
     */
    private fun linkWord(content: String, word: String, link: String, ignoreCase: Boolean): String {
        val options = if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet()
        // Group 1 matches a whole anchor element or any other tag and puts it back unchanged. Only
        // a match where group 1 is empty, meaning the escaped word with no word character on
        // either side, becomes the link. For the word "run" in "<p>run running</p>", the tags and
        // "running" stay, and "run" is replaced.
        return Regex("(?s)(<a[\\s>].*?</a>|<[^>]*>)|(?<!\\w)" + Regex.escape(word) + "(?!\\w)", options)
            .replace(content) { if (it.groupValues[1].isEmpty()) link else it.value }
    }

    /**
     * Posted to the main looper, so any thread can call it, and the scroll happens 200 ms later.
     */
    fun scheduleScrollToTop() {
        Handler(Looper.getMainLooper()).postDelayed({
            scrollToTop()
        }, 200)
    }


    /**
     * Gives the percentage of words passed; for example, wordIndex 50 of 200 gives 25.
     * runOnUiThread lets the speech callbacks call this from their own thread.
     */
    fun updateProgress() {
        val percent = wordIndex.toFloat() / words.size * 100
        requireActivity().runOnUiThread { updateProgressBar(percent) }
    }

    private fun scrollToTop() {
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * Exposed to page JavaScript as Android. Its activity must be an ArticleDetailActivity,
     * because showPopup casts it to that type.
     */
    class WordPopupBridge(
        private val activity: Activity,
        private val vocabularies: ArrayList<ArticleDetailRes.Response.Vocabulary>
    ) {

        @JavascriptInterface
        fun showPopup(word: String) {
            // JavascriptInterface calls arrive on a WebView background thread, so the lookup and
            // popup run on the UI thread. Each item whose word equals the href gets a popup, so
            // duplicate items each show one, and no match shows nothing.
            activity.runOnUiThread {
                for (item in vocabularies) {
                    if (item.word == word) {
                        (activity as ArticleDetailActivity).showVocabularyPopup(item)
                    }
                }
            }
        }
    }

    private fun updateProgressBar(progress: Float) {
        try {
            // toInt truncates, so 33.9 becomes 33.
            binding.progressBar.progress = progress.toInt()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * stop halts any speech in progress, then shutdown releases the engine before the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        try {
            if (tts != null) {
                tts?.stop()
                tts?.shutdown()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The accent preference defaults to american; any other stored value selects the UK
            // voice.
            if (AppUtils.getPreference(requireContext(), "accent", "american") == "american") {
                tts?.language = Locale.US
            } else {
                tts?.language = Locale.UK
            }

            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {
                    AppLogger.log("onStart", utteranceId)
                    // Skipped while seeking, so a seek's stop-and-restart does not change the
                    // icon.
                    if (seeking.not()) {
                        requireActivity().runOnUiThread { binding.ivPlayPause.setImageResource(R.drawable.pause) }
                    }

                }

                override fun onDone(utteranceId: String) {
                    AppLogger.log("onDone", utteranceId)
                    requireActivity().runOnUiThread { binding.ivPlayPause.setImageResource(R.drawable.play) }
                    // When the text finishes, the index returns to the first word and the bar
                    // empties, so the next play starts over.
                    wordIndex = 0
                    updateProgress()

                }

                override fun onError(utteranceId: String) {
                    AppLogger.log("onError", utteranceId)

                }

                override fun onStop(utteranceId: String, interrupted: Boolean) {
                    AppLogger.log("onStop", utteranceId)
                    if (seeking.not()) {
                        requireActivity().runOnUiThread { binding.ivPlayPause.setImageResource(R.drawable.play) }
                    }

                }

                override fun onRangeStart(
                    utteranceId: String,
                    start: Int,
                    end: Int,
                    frame: Int
                ) {
                    super.onRangeStart(utteranceId, start, end, frame)
                    AppLogger.log("onRangeStart:Frame", "$start-$end:$frame")
                    // Counts each range the engine reports as one word: starting at index 10,
                    // three ranges leave wordIndex at 13, which is where a later pause resumes.
                    wordIndex++
                    updateProgress()
                }
            })

        }

    }

    override fun onResume() {
        super.onResume()

    }

    private fun stopSpeech() {
        tts?.stop()
    }

    private fun speakFromIndex() {
        // Speaks from the current word to the end: with words a, b, c and wordIndex 1, it speaks
        // "b c". QUEUE_FLUSH drops anything still queued, and every call uses the same utterance
        // id.
        val remainingText = words.subList(wordIndex, words.size).joinToString(" ")
        tts?.speak(remainingText, TextToSpeech.QUEUE_FLUSH, null, "TTS_UTTERANCE_ID")
    }

    private fun restartSpeech() {
        wordIndex = 0
        updateProgress()
        // When the engine is idle, only the index and the bar reset, and the next play starts from
        // the first word.
        val wasSpeaking = tts?.isSpeaking!!
        if (wasSpeaking) {
            stopSpeech()
            speakFromIndex()
        }
    }
}
