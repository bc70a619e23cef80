/*
 * Shows one teacher's profile with an intro video, a booking button and a paged list of reviews.
 * The profile comes from the teacher detail endpoint, using the teacherId passed in the launch
 * intent. onInit registers a local broadcast receiver that closes the screen, reads the id and
 * starts the detail request. The reply reveals the hidden content and, when the teacher has a
 * rating, turns on review paging. Pages are fetched as the scroll view nears its end, with
 * isLoading, reachedEnd and page shared by the scroll listener, loadReviews and ReviewsCallback.
 */
package com.ralvenix

import adapters.ReviewAdapter
import com.ralvenix.databinding.ActivityTeacherDetailBinding
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import com.google.gson.Gson
import com.ralvenix.objects.ReviewRes
import com.ralvenix.objects.TeacherDetailRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvenix.utils.RequestBuilder

class TeacherDetailActivity : BaseActivity<ActivityTeacherDetailBinding>() {

    /**
     * Review list adapter, whose loading row is switched on and off with setLoading around
     * scroll-triggered page requests.
     */
    lateinit var mAdapter: ReviewAdapter
    /**
     * Stays 0 when the launch intent has no teacherId extra, and that value is then used in the
     * detail, review and booking requests.
     */
    private var teacherId: Int = 0
    private lateinit var commonReceiver: FinishReceiver

    override val bindingInflater: (LayoutInflater) -> ActivityTeacherDetailBinding = ActivityTeacherDetailBinding::inflate

    override fun onInit() {
        //create receiver object
        val filter = IntentFilter()
        filter.addAction("finish_coach_detail_activity")
        commonReceiver = FinishReceiver()
        // Any local broadcast with the action finish_coach_detail_activity closes this screen. The
        // receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(commonReceiver, filter)

        setupToolbar()

        readTeacherId()
        initViews()
    }

    private fun initViews() {
        val toolbarTitle = getString(R.string.teacher_detail_title)
        setToolbarTitle(toolbarTitle)
        // The content and the book button stay hidden until a non-empty detail reply is parsed, so
        // an error leaves them hidden.
        binding.llFullScreen.visibility = View.GONE
        binding.btnBook.visibility = View.GONE
        //setup rv
        val rv = binding.rvReviews
        mAdapter = ReviewAdapter(currentActivity())
        rv.adapter = mAdapter

        binding.btnBook.setOnClickListener{ view -> openBooking(this, view)}
        loadTeacherDetail()
    }

    /**
     * Opens booking for the teacher on this screen by passing teacherId as an extra.
     */
    private fun openBooking(detailActivity: TeacherDetailActivity, view: View) {
        val intent = Intent(detailActivity.currentActivity(), BookAppointmentActivity::class.java)
        intent.putExtra("teacherId", detailActivity.teacherId)
        AppUtils.launchActivity(detailActivity, intent)
    }

    private fun loadTeacherDetail() {
        try {
            showProgress()
            //Build request url with endpoint and params
            val endPoint = ApiEndpoints.teacherDetail(teacherId)
            val urlBuilder = RequestBuilder.buildUrl(currentActivity(), endPoint)
            //Make api call
            ApiClient.get(currentActivity(), urlBuilder.toString()).enqueue(TeacherDetailCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun readTeacherId() {
        try {
            val extras = intent.extras
            if (extras != null && extras.containsKey("teacherId")) {
                teacherId = intent.getIntExtra("teacherId", 0)
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    inner class TeacherDetailCallback(context: Activity) : ApiCallback(context) {

        override fun onError(response: String, code: Int) {
        }

        override fun onComplete() {
            hideProgress()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val teacherDetail = Gson().fromJson(response, TeacherDetailRes::class.java)
                    binding.llFullScreen.visibility = View.VISIBLE
                    binding.btnBook.visibility = View.VISIBLE
                    bindTeacher(teacherDetail)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fills the profile views. An average rating equal to "0.0" is treated as no reviews: the
     * rating row becomes invisible, the scroll view gets 100 dp of bottom padding and no review
     * page is requested. Any other value adds the scroll listener and loads the first page.
     */
    fun bindTeacher(data: TeacherDetailRes) {
        AppUtils.loadImage(binding.imgAvatar, data.profileImage)
        binding.tvUserName.text = getString(R.string.teacher_name_prefix) +" "+data.firstname
        binding.tvAge.text = String.format(getString(R.string.age_format), data.age)
        binding.tvRating.text = AppUtils.formatRating(data.avgRating) ?: ""
        binding.tvRatingCount.text = String.format(getString(R.string.rating_count_format), data.countOfLastWeekRatings)
        binding.tvBio.text = data.bio?:""
        binding.llRate.visibility = if(data.avgRating.equals("0.0")) View.INVISIBLE else View.VISIBLE

        // The video path is set only for a non-null, non-empty value.
        data.introductionVideo?.let {
            if(it.isNotEmpty()){
                binding.videoPlayer.setVideoPath(it)
            }
        }

        if(data.avgRating.equals("0.0")){
            binding.scrollView.clipToPadding = false
            binding.scrollView.setPadding(0, 0, 0, AppUtils.dpToPx(currentActivity(), 100).toInt())
        }else {
            addScrollListener()
            loadReviews(true)
        }

    }

    /**
     * The listener sits on the view tree, so it fires on every scroll change. Example: a
     * last-child bottom of 3000, height 1800 and scrollY 800 leave 400 px below the view, which is
     * under 500, so the next page loads unless a request is running or the end was reached.
     */
    fun addScrollListener() {
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            // load the next page when the scroll view is close to its end
            if (binding.scrollView.getChildAt(binding.scrollView.childCount - 1)
                    .bottom - (binding.scrollView.height + binding.scrollView.scrollY) < 500 && !isLoading && !reachedEnd
            ) {
                loadReviews(false)

            }
        }
    }

    /**
     * isLoading stays true from the start of a review request until its onComplete. reachedEnd
     * becomes true after the first empty page and stops all further paging.
     */
    var isLoading = false
    var reachedEnd = false
    /**
     * Number of the last requested review page, 0 before any request.
     */
    private var page = 0

    /**
     * onLoad is true only for the first page requested from bindTeacher, which shows no adapter
     * loading row, while scroll-triggered pages show one. page is incremented before the request,
     * so the first call asks for page 1 and the next for page 2.
     */
    private fun loadReviews(onLoad: Boolean) {
        try {
            isLoading = true
            if (!onLoad) {
                // Posted to the RecyclerView, so the adapter change runs on a later main-thread
                // pass instead of inside the scroll callback.
                binding.rvReviews.post { startAdapterLoading(this) }
            }
            page++
            //Build request url with endpoint and params
            val endPoint = ApiEndpoints.teacherReviews(teacherId)
            val urlBuilder = RequestBuilder.buildUrl(currentActivity(), endPoint)
            urlBuilder.addQueryParameter("page", "" + page)

            //Make api call
            ApiClient.get(currentActivity(), urlBuilder.toString()).enqueue(ReviewsCallback(currentActivity(), onLoad))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startAdapterLoading(detailActivity: TeacherDetailActivity) {
        detailActivity.mAdapter.setLoading(true)
    }

    private fun stopAdapterLoading(detailActivity: TeacherDetailActivity) {
        detailActivity.mAdapter.setLoading(false)
    }

    /**
     * Handles one review page. fOnLoad mirrors loadReviews' onLoad, so onComplete removes the
     * loading row only when one was shown.
     */
    inner class ReviewsCallback(context: Activity, private val fOnLoad: Boolean) : ApiCallback(context, false) {

        // A failed page is asked for again on the next scroll.
        override fun onError(response: String, code: Int) {
            // Example: page 3 fails, page goes back to 2, and the next request asks for page 3
            // again.
            page--
        }

        override fun onNoNetwork() {
            page--
        }

        override fun onComplete() {
            // Cleared here rather than in onSuccess, so a failed request also lets the scroll
            // listener try again.
            isLoading = false
            try {
                if (!fOnLoad) {
                    binding.rvReviews.post { stopAdapterLoading(this@TeacherDetailActivity) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val reviewRes = Gson().fromJson(response, ReviewRes::class.java)
                    // An empty data list means there are no more reviews and stops further
                    // requests. The reviews section is shown once a page has items.
                    if (reviewRes.data.isNotEmpty()) {
                        binding.llReview.visibility = View.VISIBLE
                        mAdapter.addItems(reviewRes.data)
                    } else {
                        reachedEnd = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        try{
            // Stops the video and unregisters the finish receiver. Any exception here is only
            // printed, so super.onDestroy still runs.
            binding.videoPlayer.stopPlayback()
            val broadcastManager = LocalBroadcastManager.getInstance(currentActivity())
            broadcastManager.unregisterReceiver(commonReceiver)
        }catch (e: Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        binding.videoPlayer.pause()
    }

    /**
     * Closes this activity when the finish action arrives, comparing the action while ignoring
     * case.
     */
    inner class FinishReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            try {
                if (intent.action.equals("finish_coach_detail_activity", ignoreCase = true)) {
                    AppUtils.closeActivity(this@TeacherDetailActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
