/*
 * Shows the user's referrals fetched from the server, a timeline built from how many of them have
 * a purchase date, and an invite button that shares through AppUtils or shows a toast when sharing
 * is unavailable. setupViews wires the adapter, the click handler and the coloured description,
 * then calls loadReferrals. Its asynchronous ReferralResponseCallback fills the list, replaces the
 * timeline adapter and may show a one-time info dialog. The progress indicator shown before the
 * request is hidden in onComplete.
 */
package com.ralvenix

import adapters.InviteAdapter
import adapters.TimelineAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.objects.ReferralRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.databinding.ActivityInviteFriendBinding

class InviteFriendActivity : BaseActivity<ActivityInviteFriendBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityInviteFriendBinding =
        InviteBindingInflater
    /**
     * Assigned in setupViews before the request starts, so it is ready when the callback fills it.
     */
    lateinit var mAdapter: InviteAdapter
    /**
     * Created only in onSuccess, so it stays uninitialised until a non-empty response has been
     * parsed.
     */
    lateinit var timelineAdapter: TimelineAdapter

    override fun onInit() {
        setupToolbar(9)
        setupViews()
    }

    private fun setupViews() {
        val title = getString(R.string.invite_friends)
        setToolbarTitle(title)
        mAdapter = InviteAdapter(currentActivity())
        binding.rvReferrals.adapter = mAdapter
        binding.btnInvite.setOnClickListener { onInviteClick() }
        val text = SpannableString(getString(R.string.inviteDescription))
        // The highlighted part of the description sits at a different offset per language
        val languageCode = AppUtils.getLanguage(currentActivity())
        // Codes are compared exactly, so any language other than the two listed takes the default
        // range. In every branch the end offset is exclusive and must not exceed the length of the
        // translated string, or setSpan throws.
        if (languageCode.equals("iw")) {
            text.setSpan(InviteLinkSpan(currentActivity()), 46, 60, 0)
        } else if (languageCode.equals("pl")) {
            text.setSpan(InviteLinkSpan(currentActivity()), 46, 65, 0)
        } else {
            text.setSpan(InviteLinkSpan(currentActivity()), 45, 61, 0)
        }
        binding.tvDescription.text = text
        loadReferrals()
    }

    private fun loadReferrals() {
        // Only an exception raised while building or enqueueing the request is caught here; the
        // server's result arrives later in ReferralResponseCallback.
        try {
            showProgress()
            ApiClient
                .get(currentActivity(), ApiEndpoints.getReferralsUrl())
                .enqueue(ReferralResponseCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onInviteClick() {
        if (AppUtils.canShareInvite(currentActivity())) {
            AppUtils.shareInvite(currentActivity())
        } else {
            AppUtils.showToast(this, getString(R.string.shareUnavailable))
        }
    }

    fun showInviteInfoDialog() {
        val dialog: Dialog = MaterialAlertDialogBuilder(currentActivity())
            .setTitle(getString(R.string.inviteInfoTitle))
            .setMessage(getString(R.string.inviteInfoMessage))
            .setPositiveButton(getString(R.string.ok)) { dialogInterface, which -> onInfoDialogOk(dialogInterface, which) }
            .create()
        dialog.show()
    }

    private fun onInfoDialogOk(dialogInterface: DialogInterface, which: Int) {}

    private object InviteBindingInflater :
        (LayoutInflater) -> ActivityInviteFriendBinding {
        override fun invoke(inflater: LayoutInflater): ActivityInviteFriendBinding {
            return ActivityInviteFriendBinding.inflate(inflater)
        }
    }

    /**
     * Inner so it can reach binding, both adapters and hideProgress of the enclosing activity.
     */
    inner class ReferralResponseCallback(private val context: Activity) :
        ApiCallback(context) {

        override fun onComplete() {
            hideProgress()
        }

        /**
         * Errors are ignored; onComplete still hides the progress indicator.
         */
        override fun onError(response: String, code: Int) = Unit

        override fun onSuccess(response: String) {
            try {
                // An empty body skips everything below, so neither the timeline nor the info
                // dialog is set up.
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(response, ReferralRes::class.java)
                    // The placeholder is visible only when the list is empty; otherwise it is GONE
                    // and the adapter receives the items.
                    binding.tvPlaceHolder.visibility =
                        View.VISIBLE.takeIf { res.referrals.isEmpty() } ?: View.GONE
                    if (res.referrals.isNotEmpty()) {
                        mAdapter.setItems(res.referrals)
                    }
                    // Number of referrals that already have a purchase date
                    var completedCount = 0
                    if (res.referrals.isNotEmpty()) {
                        // For example, three referrals of which two have a purchaseDate give a
                        // count of 2, which the timeline adapter receives.
                        completedCount = res.referrals.count { it.purchaseDate != null }
                    }
                    timelineAdapter = TimelineAdapter(currentActivity(), completedCount)
                    binding.rvTimeline.adapter = timelineAdapter
                    timelineAdapter.setListener(InviteTimelineListener())
                    // The preference defaults to true when absent and is saved as false right
                    // after the dialog is shown, so the dialog appears on the first successful
                    // load only.
                    if (AppUtils.getBooleanPreference(this@InviteFriendActivity, "need_to_show_invite_info", true)) {
                        showInviteInfoDialog()
                        AppUtils.savePreference(
                            this@InviteFriendActivity,
                            "need_to_show_invite_info",
                            false
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        inner class InviteTimelineListener : TimelineAdapter.TimelineItemListener
    }

    class InviteLinkSpan(private val context: Context) : ClickableSpan() {
        /**
         * super is not called, so only the colour changes and the default link underline is not
         * applied.
         */
        override fun updateDrawState(drawState: TextPaint) {
            drawState.color = ContextCompat.getColor(context, R.color.accent)
        }

        override fun onClick(widget: View) {
        }
    }
}
