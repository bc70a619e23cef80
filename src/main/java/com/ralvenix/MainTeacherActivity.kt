/*
 * Shows a teacher's dashboard: session counts, average rating and review count, plus a paged list
 * of reviews. loadDashboard runs on every resume, on pull-to-refresh and on an "appointment_push"
 * local broadcast. DashboardCallback parses the reply into DashboardRes and passes it to
 * bindDashboard, which may also show a rate-limited encouragement dialog. Reviews are loaded one
 * page at a time when the scroll view reaches its bottom. loadReviews, ReviewsCallback and
 * onScrolledToBottom share the paging state in currentPage, isLoading and reviewsExhausted.
 * Notification extras in the launching intent or a new intent open the appointment detail or
 * appointments list screens.
 */
package com.ralvenix

import adapters.ReviewAdapter
import com.ralvenix.databinding.ActivityTeacherMainBinding
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.ralvenix.objects.DashboardRes
import com.ralvenix.objects.ReviewRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralvenix.utils.RequestBuilder
import java.util.Date

class MainTeacherActivity : BaseActivity<ActivityTeacherMainBinding>() {

    private lateinit var commonReceiver: MainBroadcastReceiver
    lateinit var mAdapter: ReviewAdapter

    /**
     * Starts at 0, and loadReviews increments it before each request, so the first request asks
     * for page 1.
     */
    private var currentPage = 0
    /**
     * Set to true by loadReviews and cleared by ReviewsCallback.onComplete. While it is true,
     * onScrolledToBottom requests nothing.
     */
    var isLoading = false
    /**
     * Set to true after an empty page, and nothing in this class sets it back. After that,
     * scrolling no longer loads reviews for this activity instance.
     */
    var reviewsExhausted = false

    override val bindingInflater: (LayoutInflater) -> ActivityTeacherMainBinding = ActivityTeacherMainBinding::inflate

    override fun onInit() {
        val filter = IntentFilter().apply {
            addAction("update_profile")
            addAction("update_payment_details")
            addAction("appointment_push")
        }
        commonReceiver = MainBroadcastReceiver()

        LocalBroadcastManager
            .getInstance(currentActivity())
            .registerReceiver(
                commonReceiver,
                filter
            )

        // The custom back handling is added only when currentActivity() is neither a
        // MainUserActivity nor a MainTeacherActivity.
        if (
            !(currentActivity() is MainUserActivity) &&
            !(currentActivity() is MainTeacherActivity)
        ) {
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first closes a showing dismissible() dialog. If no such dialog is
                    // showing, or if the check throws, the activity is closed.
                    try {
                        if (
                            dismissible() != null &&
                            dismissible()!!.isShowing()
                        ) {
                            dismissible()!!.dismiss()
                        } else {
                            AppUtils.closeActivity(
                                this@MainTeacherActivity
                            )
                        }
                    } catch (ex: Exception) {
                        AppUtils.closeActivity(
                            this@MainTeacherActivity
                        )
                    }
                }
            }

            onBackPressedDispatcher.addCallback(
                this,
                callback
            )
        }

        setupToolbar(1)
        setupNavigation()

        setupViews()
    }

    /**
     * llFullScreen stays hidden until DashboardCallback receives a non-empty reply. The adapter is
     * stored in mAdapter before loadReviews or the scroll listener can use it.
     */
    private fun setupViews() {
        setToolbarTitle(
            getString(R.string.title_dashboard)
        )
        binding.llFullScreen
            .visibility =
            View.GONE
        // Crashlytics takes the user id as a string, so the id is joined to an empty string.
        FirebaseCrashlytics.getInstance().setUserId(
            "" + AppUtils.getUserId(
                currentActivity()
            )
        )
        binding.rvReviews
            .adapter =
            ReviewAdapter(
                currentActivity()
            ).also {
                mAdapter = it
            }

        binding.swipeRefresh.setColorSchemeResources(
            R.color.gold_primary
        )

        binding.swipeRefresh.setOnRefreshListener {
            onSwipeRefresh(this)
        }

        setupScrollListener()

        // The first page is loaded as a refresh, so no loading row is added to the list for it.
        loadReviews(true)

        handleNotificationIntent(intent)
    }

    /**
     * Sets the spinner on by itself, so resume and broadcast reloads also show it.
     * DashboardCallback.onComplete turns the spinner off.
     */
    private fun loadDashboard() {
        try {
            binding.swipeRefresh.isRefreshing =
                true
            val params =
                RequestBuilder.buildUrl(
                    currentActivity(),
                    ApiEndpoints.endpointDashboard(
                        AppUtils.getUserId(
                            currentActivity()
                        )
                    )
                )

            ApiClient.get(
                currentActivity(),
                params.toString()
            ).enqueue(
                DashboardCallback(
                    currentActivity()
                )
            )

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    inner class DashboardCallback(
        context: Activity
    ) : ApiCallback(context) {

        override fun onSuccess(
            response: String
        ) {
            try {

                // An empty body leaves llFullScreen as it was and does not call bindDashboard.
                if (response.isNotEmpty()) {
                    val res =
                        Gson()
                            .fromJson(
                                response,
                                DashboardRes::class.java
                            )

                    binding.llFullScreen
                        .visibility =
                        View.VISIBLE

                    bindDashboard(
                        res
                    )
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(
            response: String,
            statusCode: Int
        ) {
            // no failure popup
        }

        override fun onComplete() {
            binding.swipeRefresh
                .isRefreshing =
                false
        }
    }

    private fun loadReviews(isRefresh: Boolean) {
        try {
            isLoading = true

            // The loading row is posted to the RecyclerView's queue, so the adapter change runs
            // after the current scroll callback returns instead of inside it.
            if (!isRefresh) {
                binding.rvReviews.post {
                    showReviewsLoading(this)
                }
            }

            // The page number goes up before the request is sent. ReviewsCallback lowers it on
            // error or with no network. For example, if page 2 fails, currentPage goes back to 1
            // and the next bottom scroll asks for page 2 again.
            currentPage++

            val params =
                RequestBuilder.buildUrl(
                    currentActivity(),
                    ApiEndpoints.teacherReviews(
                        AppUtils.getUserId(
                            currentActivity()
                        ).toInt()
                    )
                )
            params.addQueryParameter(
                "page",
                "" + currentPage
            )

            ApiClient.get(
                currentActivity(),
                params.toString()
            ).enqueue(
                ReviewsCallback(
                    currentActivity(),
                    isRefresh
                )
            )

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * isRefresh records whether loadReviews showed a loading row, so onComplete hides the row only
     * in that case.
     */
    inner class ReviewsCallback(
        context: Activity,
        private val isRefresh: Boolean
    ) : ApiCallback(
        context,
        false
    ) {

        override fun onSuccess(
            response: String
        ) {
            try {

                if (response.isNotEmpty()) {
                    val res =
                        Gson()
                            .fromJson(
                                response,
                                ReviewRes::class.java
                            )

                    // A page with at least one review makes the section visible and appends the
                    // reviews to the list. An empty page ends paging through reviewsExhausted.
                    if (!res.data.isEmpty()) {
                        binding.llReview
                            .visibility =
                            View.VISIBLE

                        mAdapter.addItems(
                            res.data
                        )
                    } else {
                        reviewsExhausted =
                            true
                    }
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onError(
            response: String,
            statusCode: Int
        ) {
            // no failure popup; the page is asked for again on the next scroll
            currentPage--
        }

        /**
         * Rolls back the same way as onError, so the page is asked for again on the next scroll.
         */
        override fun onNoNetwork() {
            currentPage--
        }

        override fun onComplete() {

            // Clearing the flag here lets the next scroll to the bottom send a new request.
            isLoading = false

            try {
                if (!isRefresh) {
                    binding.rvReviews.post {
                        hideReviewLoading(this@MainTeacherActivity)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * The numbers are shown by joining them to an empty string. llReview is also set visible by
     * ReviewsCallback when a page has reviews, so whichever of the two runs last decides whether
     * it shows.
     */
    fun bindDashboard(data: DashboardRes) {
        binding.tvUpcoming
            .text =
            "" +
                    data.teacherReviewsData
                        .upcomingSessionsCount

        binding.tvPast.text =
            "" +
                    data.teacherReviewsData
                        .pastSessionsCount

        binding.tvAverage.text =
            "" +
                    data.teacherReviewsData
                        .averageRating

        binding.tvNoOfRating.text =
            "" +
                    data.teacherReviewsData
                        .reviewsCount

        binding.llReview
            .visibility =
            if (
                data.teacherReviewsData
                    .reviewsCount > 0
            ) View.VISIBLE
            else View.GONE

        // The encouragement dialog is shown at most once every 48 hours
        val lastShown =
            AppUtils.getLongPreference(
                this,
                "last_shown_time_teacher_encourage_dialog",
                0
            )
        // A stored 0 means the dialog has never been shown: the code skips this branch, saves the
        // current time and shows the dialog. Otherwise the limit is 48 × 3,600,000 = 172,800,000
        // ms. A gap of 50 hours (180,000,000 ms) shows the dialog and saves a new time. A gap of
        // 47 hours returns without doing anything.
        if (lastShown != 0L) {
            val diff =
                Date().time -
                        lastShown

            if (diff > 48L * 60 * 60 * 1000) {
                AppUtils.savePreference(
                    this,
                    "last_shown_time_teacher_encourage_dialog",
                    Date().time
                )

                showEncouragementDialog()
            }

            return
        }

        AppUtils.savePreference(
            this,
            "last_shown_time_teacher_encourage_dialog",
            Date().time
        )

        showEncouragementDialog()
    }

    /**
     * "update_profile" rebuilds the navigation, and "appointment_push" reloads the dashboard.
     */
    inner class MainBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if ("update_profile" == intent.action) {
                    setupNavigation()
                }

                if ("appointment_push" == intent.action) {
                    loadDashboard()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Unregistering before super.onDestroy stops broadcasts from reaching a destroyed activity.
     */
    override fun onDestroy() {
        try {
            LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(commonReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * The new intent is handled directly as it arrives, not read later from getIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    fun handleNotificationIntent(intent: Intent) {
        if (intent.hasExtra("notification_type")) {
            val notificationType = intent.getStringExtra("notification_type")

            if (notificationType != null) {
                // Each single-session type opens AppointmentDetailActivity. "appointment_id" is
                // parsed with toInt, which throws on a non-numeric value, and nothing here catches
                // it. Other type values do nothing.
                when (notificationType) {
                    "session_scheduled",
                    "session_reminder",
                    "session_canceled",
                    "session_rescheduled" -> {
                        val openAppointmentIntent = Intent(
                            currentActivity(), AppointmentDetailActivity::class.java
                        )
                        openAppointmentIntent.putExtra(
                            "appointmentId",
                            intent.getStringExtra("appointment_id")?.toInt()
                        )
                        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in
                        // the task, passing it the intent and removing the activities above it,
                        // instead of stacking a second copy.
                        openAppointmentIntent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this@MainTeacherActivity, openAppointmentIntent)
                    }

                    "sessions_scheduled", "sessions_canceled" -> {
                        val openAppointmentsList = Intent(
                            currentActivity(), AppointmentsActivity::class.java
                        )

                        // The list screen gets "type" = "cancelled" for canceled sessions and
                        // "pending" for scheduled ones.
                        if (notificationType == "sessions_canceled") {
                            openAppointmentsList.putExtra("type", "cancelled")
                        }

                        if (notificationType == "sessions_scheduled") {
                            openAppointmentsList.putExtra("type", "pending")
                        }
                        openAppointmentsList.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        AppUtils.launchActivity(this@MainTeacherActivity, openAppointmentsList)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The reload runs on every return to the screen, so bindDashboard, and with it the
        // dialog's time check, runs each time as well.
        loadDashboard()
    }

    /**
     * Pull-to-refresh reloads only the dashboard. The review list, currentPage and
     * reviewsExhausted stay as they are.
     */
    private fun onSwipeRefresh(context: MainTeacherActivity) {
        context.loadDashboard()
    }

    /**
     * The listener fires on every scroll change in the view tree, and onScrolledToBottom filters
     * these down to the bottom case.
     */
    fun setupScrollListener() {
        binding.scrollView
            .getViewTreeObserver()
            .addOnScrollChangedListener(
                ViewTreeObserver.OnScrollChangedListener {
                    onScrolledToBottom(
                        binding,
                        this
                    )
                }
            )
    }

    private fun showReviewsLoading(context: MainTeacherActivity) {
        context.mAdapter.setLoading(
            true
        )
    }

    private fun hideReviewLoading(context: MainTeacherActivity) {
        context.mAdapter.setLoading(
            false
        )
    }

    // Loads the next page of reviews once the scroll view reaches its bottom
    private fun onScrolledToBottom(
        binding: ActivityTeacherMainBinding,
        context: MainTeacherActivity
    ) {
        val view = binding.scrollView
            .getChildAt(
                binding.scrollView
                    .getChildCount() - 1
            )
        // diff is 0 only at the exact bottom. For example, a child bottom of 2400 with a height of
        // 1800 and a scrollY of 600 gives 0 and loads the next page, while a scrollY of 599 gives
        // 1 and loads nothing.
        val diff =
            view.bottom -
                    (binding
                        .scrollView
                        .getHeight() +
                            binding
                                .scrollView
                                .getScrollY())

        if (diff == 0 &&
            context.isLoading == false &&
            context.reviewsExhausted == false
        ) {
            context.loadReviews(
                false
            )
        }
    }

    /**
     * Picks a random format string from teacher_encouragements and fills it with the saved user's
     * first name. The !! throws if no saved user is found.
     */
    fun showEncouragementDialog() {
        val messages =
            resources
                .getStringArray(
                    R.array.teacher_encouragements
                )
        val message =
            String.format(
                messages.random(),
                AppUtils.getSavedUser(
                    currentActivity()
                )!!
                    .user
                    .firstname
            )
        val dialog: Dialog =
            MaterialAlertDialogBuilder(
                currentActivity()
            )
                .setTitle(
                    getString(
                        R.string.title_notification
                    )
                )
                .setMessage(
                    message
                )
                .setPositiveButton(
                    getString(
                        R.string.action_ok
                    ),
                    DialogInterface.OnClickListener { dialog, which ->
                        onDialogOk(
                            dialog,
                            which
                        )
                    }
                )
                .create()

        dialog.show()
    }

    /**
     * Takes no extra action, because AlertDialog buttons already dismiss the dialog.
     */
    private fun onDialogOk(
        dialog: DialogInterface,
        which: Int
    ) {
    }
}
