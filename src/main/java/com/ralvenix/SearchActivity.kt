/*
 * Searches coaches by first name and lists them in a two-column grid, one page at a time. The
 * first page loads on start. Typing restarts the search once input pauses for 700 ms. Scrolling
 * near the bottom of the scroll view asks for the next page. Shared fields drive the paging:
 * fetchTeachers sets isLoading, advances page and stores searchCall. SearchCallback clears
 * isLoading and sets endReached when a page comes back empty. A text change resets endReached and
 * cancels the pending call and timer. Without an active package, only coaches that allow a trial
 * are added. Tapping a coach opens the detail screen or the intro video.
 */
package com.ralvenix

import adapters.CoachGridAdapter
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.ralvenix.objects.TeacherNewRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.ActivitySearchBinding
import okhttp3.Call
import java.util.Timer
import java.util.TimerTask

class SearchActivity : BaseActivity<ActivitySearchBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivitySearchBinding = ActivitySearchBinding::inflate

    /**
     * Number of the last requested page. It is 0 before a search starts, so the first request
     * sends page 1.
     */
    private var page = 0

    lateinit var mAdapter: CoachGridAdapter

    /**
     * True from fetchTeachers until SearchCallback.onComplete, so the scroll listener never starts
     * a second page request while one is in flight.
     */
    var isLoading = false
    /**
     * Always the latest request, first page or next page, so a text change cancels whichever one
     * is pending.
     */
    var searchCall: Call? = null

    /**
     * Set when a page returns no data, and cleared on every text change because a new query may
     * have more pages.
     */
    var endReached = false

    // A cancelled Timer cannot schedule new tasks, so a fresh one is created after each cancel;
    // the last one is cancelled when the screen goes.
    private var timer = Timer()

    private fun setupViews() = binding.apply {

        setToolbarTitle(getString(R.string.search))

        includePlaceholder.tvPlaceholder.text = getString(R.string.no_coaches_found)
        val layoutManager = GridLayoutManager(currentActivity(), 2)
        layoutManager.setOrientation(GridLayoutManager.VERTICAL)

        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {

                // The last item takes the full row
                if (position == mAdapter.itemCount - 1) {
                    // Must match the span count of 2 given to the GridLayoutManager above.
                    return 2
                }


                return 1
            }
        })

        // Created after the span lookup is defined. This works because the lookup reads mAdapter
        // only when layout runs, by which time the adapter is assigned.
        mAdapter = CoachGridAdapter(currentActivity())

        rvCoaches.adapter = mAdapter
        rvCoaches.layoutManager = layoutManager
        mAdapter.setListener(object : CoachGridAdapter.ItemClickListener {
            override fun onPlayVideo(position: Int) {

                val teacherModel = mAdapter.getItem(position)

                openVideo(currentActivity(), teacherModel.introductionVideo!!)

            }

            override fun onItemClick(position: Int) {
                val teacherModel = mAdapter.getItem(position)
                val intent = Intent(currentActivity(), TeacherDetailActivity::class.java)
                // The coach is identified to the detail screen only by the teacherId extra.
                intent.putExtra("teacherId", teacherModel.id)
                AppUtils.launchActivity(
                    this@SearchActivity, intent
                )
            }

            override fun onActionClick(position: Int) {

            }


        })

        editSearch.addTextChangedListener(object : TextWatcher {
            private val delayMs: Long = 700

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Debounce: restart the search only after typing pauses
            override fun afterTextChanged(s: Editable?) {

                // Example: typing three letters quickly cancels the first two scheduled tasks, so
                // only one search runs, 700 ms after the last letter.
                endReached = false
                searchCall?.cancel()
                timer.cancel()
                timer = Timer()
                // The task runs on the Timer's own thread. SearchTimerTask moves the work to the
                // UI thread because fetchTeachers touches views.
                timer.schedule(SearchTimerTask(this@SearchActivity), delayMs)
            }
        })

        setupScrollListener()

        // The first request uses the field's current text, which is empty at start.
        fetchTeachers(true)
    }
    fun setupScrollListener() {
        binding.run {
            svData.viewTreeObserver.addOnScrollChangedListener {
                val view = svData.getChildAt(svData.childCount - 1)
                // Pixels of content still below the visible bottom. Example: with child bottom
                // 5000, height 1800 and scrollY 2400, diff is 800, which is under 1000, so a page
                // loads.
                val diff = view.bottom - (svData.height + svData.scrollY)

                // Load the next page when scrolled within 1000px of the bottom
                if (diff < 1000 && !isLoading  && !endReached &&mAdapter.itemCount >= 10) {
                    fetchTeachers(false)
                }
            }
        }
    }


    private  fun fetchTeachers(firstPage: Boolean) {
        try {
            isLoading = true

            // A first page resets the counter and clears the list behind the full progress view. A
            // later page shows the adapter's loading row instead, posted to run after the current
            // scroll callback.
            if (firstPage) {
                page = 0
                mAdapter.clearItems()
                binding.progressView.visibility = View.VISIBLE
            } else {
                binding.rvCoaches.post {
                    mAdapter.setLoading(true)
                }
            }

            // Incremented before building the URL, so the requests send 1, then 2, and so on.
            page++

            val builder = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.searchTeachers())
            builder.addQueryParameter("firstname", binding.editSearch.text.toString().trim())
            builder.addQueryParameter("page", page.toString())

            searchCall = ApiClient.get(currentActivity(), builder.toString())
            searchCall?.enqueue(SearchCallback(currentActivity(), firstPage))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    inner class SearchTimerTask(private val activity: SearchActivity) :
        TimerTask() {
        override fun run() {
            activity.runOnUiThread {
                // Runs on the UI thread because the Timer thread must not touch views.
                activity.fetchTeachers(true)
            }
        }
    }

    inner class SearchCallback(
        context: Activity,
        private val firstPage: Boolean
    ) : ApiCallback(context) {
        override fun onError(response: String, code: Int) {
        }

        override fun onComplete() {
            // Cleared on every completion, success or error, so a later scroll can try the same
            // page again.
            isLoading =false
            try {
                // Undoes whichever indicator fetchTeachers showed, chosen by the same firstPage
                // flag.
                if (firstPage) {
                    binding.progressView.visibility = View.GONE
                } else {
                    binding.rvCoaches.post {
                        mAdapter.setLoading(false)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onSuccess(response: String) {

            try {
                if (response.isNotEmpty()) {

                    val model: TeacherNewRes  = Gson().fromJson(response, TeacherNewRes::class.java)
                    if (model.data.isNotEmpty()) {
                        // The filter can add fewer items than the page returned, or none. Example:
                        // 3 trial coaches out of 10 adds 3. An empty filtered result still leaves
                        // endReached false, and the itemCount >= 10 scroll check counts only the
                        // added items.
                        if(AppUtils.hasActivePackage(this@SearchActivity)) {
                            mAdapter.addItems(model.data)
                        }
                        else
                            mAdapter.addItems(model.data.filter { it.allowsTrial })

                    }
                    else{
                        endReached = true
                    }

                    // Rechecked after each non-empty response, and shown only when the adapter has
                    // no items.
                    updatePlaceholder()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

      fun updatePlaceholder() {
          binding.includePlaceholder.run {
              llPlaceHolder.visibility =
                  if (mAdapter.itemCount == 0) View.VISIBLE else View.GONE
          }

    }


    override fun onInit() {

        setupToolbar()
        setupViews()


    }

    override fun onDestroy() {
        // Cancelling drops any pending search task, so none runs after the screen is destroyed.
        timer.cancel()
        super.onDestroy()
    }
}
