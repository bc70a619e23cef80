/*
 * Lists kids materials of one type read from the launching intent and speaks an item's name on
 * request. A tapped item opens either in the PDF viewer or in full-screen video. onInit must call
 * readMaterialType before setupList, because the title, the tap behaviour and the request's type
 * query parameter all read materialType. LessonResponseCallback fills the list asynchronously; the
 * progress indicator is shown before the request and hidden in onComplete.
 */
package com.ralvenix

import adapters.KidsLessonAdapter
import android.app.Activity
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.google.gson.Gson
import com.ralvenix.objects.KidsLessonRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.ActivityListBinding
import java.util.Locale

class KidsLessonActivity : BaseActivity<ActivityListBinding>(),
    TextToSpeech.OnInitListener {

    override val bindingInflater: (LayoutInflater) -> ActivityListBinding =
        LessonBindingInflater
    /**
     * Stays empty when the extra is absent. The title is then grammar videos, taps open video, and
     * the request is sent with an empty type.
     */
    var materialType: String = ""
        private set
    lateinit var mAdapter: KidsLessonAdapter
    var tts: TextToSpeech? = null
        private set

    override fun onInit() {
        setupToolbar()
        readMaterialType()
        setupList()
    }

    private fun setupList() {
        // Only the exact value "KIDS LESSON" selects the kids lessons title; any other value,
        // including an empty one, shows grammar videos.
        if (materialType == "KIDS LESSON") {
            setToolbarTitle(getString(R.string.kids_lessons))
        } else {
            setToolbarTitle(getString(R.string.grammar_videos))
        }
        tts = TextToSpeech(this, this)
        mAdapter = KidsLessonAdapter(currentActivity())
        binding.recyclerView.adapter = mAdapter
        mAdapter.setListener(object : KidsLessonAdapter.LessonClickListener {
            override fun onItemClick(position: Int) {
                // Kids lessons open as PDF, other materials as video
                if (materialType == "KIDS LESSON") {
                    val response = mAdapter.getItem(position)
                    val intent = Intent(currentActivity(), PDFViewerActivity::class.java)
                    // The viewer receives the item name as "title" and its lessonFile as "link";
                    // the video branch passes only lessonLink, as "videoLink".
                    intent.putExtra("title", response.name)
                    intent.putExtra("link", response.lessonFile)
                    AppUtils.launchActivity(this@KidsLessonActivity, intent)
                } else {
                    val response = mAdapter.getItem(position)
                    val intent = Intent(currentActivity(), FullScreenVideoActivity::class.java)
                    intent.putExtra("videoLink", response.lessonLink)
                    AppUtils.launchActivity(this@KidsLessonActivity, intent)
                }
            }

            override fun onSpeakClick(position: Int) {
                val response = mAdapter.getItem(position)
                // QUEUE_FLUSH makes a new tap interrupt the current name. trim()
                // drops surrounding spaces before speaking.
                tts?.speak(response.name.trim(), TextToSpeech.QUEUE_FLUSH, null, null)
            }
        })
        loadLessons()
    }

    private fun loadLessons() {
        try {
            showProgress()
            val urlBuilder = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.getKidsMaterialsUrl())
            // The material type is added as the "type" query parameter before the URL is turned
            // into a string.
            urlBuilder.addQueryParameter("type", materialType)
            ApiClient
                .get(currentActivity(), urlBuilder.toString())
                .enqueue(LessonResponseCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun readMaterialType() {
        try {
            val bundle = intent.extras
            if (bundle != null && bundle.containsKey("material_type")) {
                // If the key exists but holds null, the cast to String throws; the catch below
                // prints it and materialType keeps its empty default.
                materialType = intent.getStringExtra("material_type") as String
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // The engine is stopped and shut down before super.onDestroy, so it does not outlive this
        // screen.
        if (tts != null) {
            tts?.stop()
            tts?.shutdown()
        }
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        // US English is applied only after a successful engine start; any other status leaves the
        // language unchanged.
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
        }
    }

    private object LessonBindingInflater :
        (LayoutInflater) -> ActivityListBinding {
        override fun invoke(inflater: LayoutInflater): ActivityListBinding {
            return ActivityListBinding.inflate(inflater)
        }
    }

    inner class LessonResponseCallback(activity: Activity) :
        ApiCallback(activity) {

        override fun onComplete() {
            hideProgress()
        }

        /**
         * Errors are ignored, so the list keeps whatever it held, and onComplete still hides the
         * progress indicator.
         */
        override fun onError(response: String, code: Int) = Unit

        override fun onSuccess(response: String) {
            try {
                // An empty body is skipped, and a parse failure is printed; both leave the list
                // unchanged.
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(response, KidsLessonRes::class.java)
                    mAdapter.setItems(res.materials)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
