/*
 * Shows one learning material fetched by its id, as a pager of fragments under a header image.
 * onInit reads the id and material_type extras before setupViews, because materialType decides
 * every later branch. setupViews hides the content, starts text-to-speech and requests the detail.
 * For "GRAMMAR" the detail alone fills a two-page pager; any other type chains a second request
 * for all words, and both responses then fill a four-page pager. Pages are created at once by
 * attachPages and then found by their FragmentPagerAdapter tags to receive their data, while
 * dispatchTouchEvent records each press so showVocabularyPopup can open a word balloon next to it.
 */
package com.ralvenix

import android.app.Activity
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityArticleDetailBinding
import com.ralvenix.fragments.ArticleFragment
import com.ralvenix.fragments.GrammarFragment
import com.ralvenix.fragments.ReadingComprehensionFragment
import com.ralvenix.fragments.VocabularyFragment
import com.ralvenix.objects.AllWordRes
import com.ralvenix.objects.ArticleDetailRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec

import java.util.Locale

/**
 * Also acts as its own TextToSpeech listener, so the engine reports readiness through
 * onInit(status).
 */
class ArticleDetailActivity : BaseActivity<ActivityArticleDetailBinding>(), TextToSpeech.OnInitListener {
    override final val bindingInflater: (LayoutInflater) -> ActivityArticleDetailBinding = ActivityArticleDetailBinding::inflate

    /**
     * Stays 0 when the "id" extra is absent, and the request path then ends in "/0".
     */
    private var articleId = 0
    /**
     * "GRAMMAR" selects the two-page layout; any other value, the empty default included, takes
     * the four-page path. The getter is public, so other classes can read it.
     */
    var materialType = ""
        private set
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to place the vocabulary balloon.
     */
    private var touchX = 0
    private var touchY = 0
    /**
     * Null until setupViews runs, so every use goes through ?. and is skipped before then.
     */
    private var tts: TextToSpeech? = null

    /**
     * Replaced on every showVocabularyPopup call, so btnDone always dismisses the newest
     * balloon.
     */
    lateinit var balloon: Balloon

    override fun onInit() {
        readIntentExtras()
        setupViews()
    }

    private fun setupViews() {
        // Stays hidden until a success callback calls showContent: after the detail for "GRAMMAR",
        // otherwise after the word list.
        binding.llFullScreen.visibility = View.GONE
        // Engine setup is asynchronous; the language is set only later, in onInit(status).
        tts = TextToSpeech(this, this)

        binding.toolbar.setNavigationOnClickListener {
            AppUtils.closeActivity(this@ArticleDetailActivity)
        }

        binding.vpArticle.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            // The ArticleFragment sits at page 0 in the two-page layout and at page 1 in the
            // four-page one, so only those positions ask it to scroll to the top. The tag follows
            // FragmentPagerAdapter's own "android:switcher:<pager id>:<position>" naming.
            override fun onPageSelected(position: Int) {
                AppLogger.log("onPageSelected", "" + position)
                if (materialType.equals("GRAMMAR")) {
                    if (position == 0) {
                        val fragment =
                                supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":" + position)
                        if (fragment != null) {
                            (fragment as ArticleFragment).scheduleScrollToTop()
                        }
                    }
                } else {
                    if (position == 1) {
                        val fragment =
                                supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":" + position)
                        if (fragment != null) {
                            (fragment as ArticleFragment).scheduleScrollToTop()
                        }
                    }
                }
            }
        })

        loadArticle()
    }

    /**
     * Absent keys keep the defaults. A null material_type value makes !! throw, which is caught
     * and printed, so materialType stays "".
     */
    private fun readIntentExtras() {
        try {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("id")) {
                    articleId = intent.getIntExtra("id", 0)
                }
                if (intent.extras!!.containsKey("material_type")) {
                    materialType = intent.getStringExtra("material_type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** API Calls */
    private fun loadArticle() {
        try {
            showProgress()

            // With articleId 42 the URL is articleDetail() + "/42", with type=<materialType> added
            // as a query parameter below.
            val paramBuilder = RequestBuilder.buildUrl(
                    currentActivity(),
                    ApiEndpoints.articleDetail() + "/" + articleId
            )
            paramBuilder.addQueryParameter("type", materialType)

            val request = ApiClient.get(currentActivity(), paramBuilder.toString())
            request.enqueue(ArticleDetailCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class ArticleDetailCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
            hideProgress()
        }

        override fun onError(response: String, code: Int) {

        }

        /**
         * An empty body is ignored. "GRAMMAR" is shown at once with no word list; any other type
         * keeps the parsed detail and requests the words before showing anything.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.length > 0) {
                    val data =
                            Gson().fromJson(response, ArticleDetailRes::class.java)
                    if (materialType.equals("GRAMMAR")) {
                        binding.llFullScreen.visibility = View.VISIBLE
                        showContent(data, null)
                    } else {
                        fetchAllWords(data)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Carries the parsed detail into AllWordCallback, so showContent receives both responses
     * together.
     */
    fun fetchAllWords(data: ArticleDetailRes) {
        try {
            showProgress()

            val paramBuilder = RequestBuilder
                    .buildUrl(currentActivity(), ApiEndpoints.allWords())
            val request =
                    ApiClient.get(currentActivity(), paramBuilder.toString())
            request.enqueue(AllWordCallback(currentActivity(), data))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Holds the article detail from the first request until the word list arrives.
     */
    inner class AllWordCallback(context: Activity, private val data: ArticleDetailRes) :
            ApiCallback(context) {
        override fun onComplete() {
            hideProgress()
        }

        override fun onError(response: String, code: Int) {

        }

        override fun onSuccess(response: String) {
            try {
                if (response.length > 0) {
                    val res = Gson().fromJson(response, AllWordRes::class.java)
                    binding.llFullScreen.visibility = View.VISIBLE
                    showContent(data, res)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Four-page layout; positions 0 to 3 give the grammar, article, vocabulary and reading
     * fragments, in the same order as the titles built in showContent. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed state.
     */
    private class ArticleDetailPagerAdapter(
        private val tabTitles: ArrayList<String>, fm: FragmentManager
    ) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getPageTitle(position: Int): CharSequence {
            return tabTitles[position]
        }

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getItem(position: Int): Fragment {
            val fragment: Fragment? = when (position) {
                0 -> {
                    GrammarFragment()
                }
                1 -> {
                    ArticleFragment()
                }
                2 -> {
                    VocabularyFragment()
                }
                3 -> {
                    ReadingComprehensionFragment()
                }
                else -> {
                    null
                }
            }
            fragment!!.arguments = fragment.arguments
            return fragment
        }
    }

    /**
     * @param res may be null in case of grammar
     */
    fun showContent(data: ArticleDetailRes, res: AllWordRes?) {
        /** toolbar **/
        binding.toolbar.title = data.response.name

        /** header **/
        AppUtils.loadImage(
                binding.img,
                data.response.image,
                R.drawable.place_holder
        )

        /** tabs **/
        val tabTitles: ArrayList<String> = ArrayList()
        // In the two-page layout page 0 is the ArticleFragment and page 1 the VocabularyFragment,
        // matching ReducedPagerAdapter.
        if (materialType.equals("GRAMMAR")) {
            // grammar = grammar, vocabulary
            tabTitles.add(getString(R.string.grammar))
            tabTitles.add(getString(R.string.vocabulary))
            val adapter =
                    ReducedPagerAdapter(
                            tabTitles,
                            supportFragmentManager
                    )
            binding.vpArticle.adapter = adapter

            /** tabs **/
            binding.vpArticle.offscreenPageLimit = adapter.getCount()
            binding.pageIndicatorView.setupWithViewPager(binding.vpArticle)

            // Must run before the tag lookups below; otherwise they return null and the pages stay
            // empty.
            attachPages(adapter)
            /** content **/
            var fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":0")
            if (fragment != null) {
                (fragment as ArticleFragment).setupContent(data, materialType)
            }

            fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":1")
            if (fragment != null) {
                (fragment as VocabularyFragment).setupContent(data, materialType)
            }
        } else {
            // article = grammar, content (article/description), vocabulary, reading
            tabTitles.add(getString(R.string.grammarTab))
            // Only the tab title depends on contentType; position 1 is an ArticleFragment either
            // way.
            if (data.response.contentType == "ARTICLE") {
                tabTitles.add(getString(R.string.article))
            } else {
                tabTitles.add(getString(R.string.description))
            }
            tabTitles.add(getString(R.string.vocabularyTab))
            tabTitles.add(getString(R.string.readingComprehension))
            val adapter =
                    ArticleDetailPagerAdapter(tabTitles, supportFragmentManager)
            binding.vpArticle.adapter = adapter

            /** tabs **/
            binding.vpArticle.offscreenPageLimit = adapter.getCount()
            binding.pageIndicatorView.setupWithViewPager(binding.vpArticle)

            attachPages(adapter)
            /** content **/
            var fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":0")
            // GrammarFragment needs the word list, so it is filled only when res is present.
            if (fragment != null && res != null) {
                (fragment as GrammarFragment).setupContent(data, res)
            }

            fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":1")
            if (fragment != null) {
                (fragment as ArticleFragment).setupContent(data, materialType)
            }

            fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":2")
            if (fragment != null) {
                (fragment as VocabularyFragment).setupContent(data, materialType)
            }

            fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.vpArticle + ":3")
            if (fragment != null) {
                (fragment as ReadingComprehensionFragment).setupContent(data)
            }
        }
    }

    /**
     * Two-page layout used for "GRAMMAR": position 0 is the ArticleFragment, position 1 the
     * VocabularyFragment.
     */
    private class ReducedPagerAdapter(
        private val tabTitles: ArrayList<String>, fm: FragmentManager
    ) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getPageTitle(position: Int): CharSequence {
            return tabTitles[position]
        }

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getItem(position: Int): Fragment {
            val fragment: Fragment? = when (position) {
                0 -> {
                    ArticleFragment()
                }
                1 -> {
                    VocabularyFragment()
                }
                else -> {
                    null
                }
            }
            fragment!!.arguments = fragment.arguments
            return fragment
        }
    }

    /** API Calls End */

    /**
     * Adds every page to the pager now: the pager adds them only at its first layout, which a
     * hidden pager has not had yet, and the lookups by tag below must find them to fill them.
     */
    private fun attachPages(adapter: FragmentPagerAdapter) {
        // FragmentPagerAdapter gathers the added fragments in one transaction and commits it in
        // finishUpdate, which is why the loop sits between the two calls: findFragmentByTag sees
        // the pages only after that commit.
        adapter.startUpdate(binding.vpArticle)
        for (i in 0 until adapter.count) adapter.instantiateItem(binding.vpArticle, i)
        adapter.finishUpdate(binding.vpArticle)
    }

    /**
     * ViewPager clamps the index to the page range, so calling this on the last page keeps it in
     * place.
     */
    fun openNext() {
        binding.vpArticle.currentItem = binding.vpArticle.currentItem + 1
    }

    fun openPrevious() {
        binding.vpArticle.currentItem = binding.vpArticle.currentItem - 1
    }

    /**
     * The translation follows the app language: "es" shows the Spanish field, "pl" the Polish
     * field, and any other language the meaning. Missing fields show as empty text.
     */
    fun showVocabularyPopup(data: ArticleDetailRes.Response.Vocabulary) {
        val customView = layoutInflater.inflate(R.layout.popup_vocabulary, null)
        val tvWord = customView.findViewById(R.id.tvWord) as TextView
        val tvPronunciation = customView.findViewById(R.id.tvPronunciation) as TextView
        val tvTranslation = customView.findViewById(R.id.tvTranslation) as TextView
        val imgPronunciation = customView.findViewById(R.id.imgPronunciation) as ImageView
        val btnDone = customView.findViewById(R.id.btnDone) as MaterialButton

        tvWord.text = data.word ?: ""
        tvPronunciation.text = data.pronunciation ?: ""
        tvTranslation.text = if (AppUtils.getLanguage(currentActivity()).equals("es")) {
            data.translations.spanish ?: ""
        } else if (AppUtils.getLanguage(currentActivity()).equals("pl")) {
            data.translations.polish ?: ""
        } else {
            data.meaning ?: ""
        }
        imgPronunciation.setOnClickListener {
            // QUEUE_FLUSH cuts off any word still being spoken, so repeated taps restart the word.
            tts?.speak(data.word, TextToSpeech.QUEUE_FLUSH, null, null)
        }
        btnDone.setOnClickListener {
            if (balloon.isShowing) {
                balloon.dismiss()
            }
        }

        // setLifecycleOwner(this) ties the balloon to this activity's lifecycle.
        balloon = Balloon.Builder(currentActivity())
                .setLayout(customView)
                .setIsVisibleArrow(false)
                .setElevation(5)
                .setWidth(BalloonSizeSpec.WRAP)
                .setHeight(BalloonSizeSpec.WRAP)
                .setCornerRadius(4f)
                .setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                .setLifecycleOwner(this)
                .build()
        // Placed by the last press position, shifted 20 px lower. The offsets count from the
        // anchor's bottom-left corner, so the anchor's place on screen is taken off.
        val anchor = IntArray(2)
        binding.llFullScreen.getLocationOnScreen(anchor)
        // Example: press at (300, 800) and an anchor at (0, 200) that is 1000 px high. The x
        // offset is 300, and the y offset is 800 + 20 - 200 - 1000 = -380. The anchor's bottom is
        // at 1200, so the balloon's top lands at 820.
        balloon.showAsDropDown(binding.llFullScreen, touchX - anchor[0], touchY + 20 - anchor[1] - binding.llFullScreen.height)
    }

    /**
     * Runs before any child view handles the touch, so the press position is recorded even when a
     * child consumes the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            touchX = ev.rawX.toInt()
            touchY = ev.rawY.toInt()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // Stops speech and releases the engine before the activity is torn down.
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    /**
     * This is TextToSpeech's readiness callback, separate from the activity's onInit(). If it
     * fails, no language is set.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
        }
    }
}
