package com.ralvenix

import P5.b_2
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
import androidx.viewbinding.ViewBinding
import com.google.gson.Gson
import com.ralvenix.objects.ReferralRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.AppUtils2
import databinding.ActivityInviteFriendBinding

class InviteFriendActivity : BaseActivity() {

    private val bindingInflater: (LayoutInflater) -> ActivityInviteFriendBinding =
        InviteBindingInflater
    lateinit var mAdapter: InviteAdapter
    lateinit var timelineAdapter: TimelineAdapter

    override fun getBindingInflater(): (LayoutInflater) -> ViewBinding {
        return bindingInflater
    }

    override fun onInitialize() {
        initToolbarStyle(9)
        setupViews()
    }

    private fun setupViews() {
        val title = getString(StringIds.inviteFriends)
        setToolbarTitle(title)
        mAdapter = InviteAdapter(getActivityContext())
        (getBinding() as ActivityInviteFriendBinding).rvReferrals.adapter = mAdapter
        (getBinding() as ActivityInviteFriendBinding).btnInvite.setOnClickListener { onInviteClick() }
        val text = SpannableString(getString(StringIds.inviteDescription))
        // The highlighted part of the description sits at a different offset per language
        val languageCode = AppUtils.getLanguageCode(getActivityContext())
        if (languageCode.equals("iw")) {
            text.setSpan(InviteLinkSpan(getActivityContext()), 46, 60, 0)
        } else if (languageCode.equals("pl")) {
            text.setSpan(InviteLinkSpan(getActivityContext()), 46, 65, 0)
        } else {
            text.setSpan(InviteLinkSpan(getActivityContext()), 45, 61, 0)
        }
        (getBinding() as ActivityInviteFriendBinding).tvDescription.text = text
        loadReferrals()
    }

    private fun loadReferrals() {
        try {
            // Errors while building or sending the request are only printed, not shown to the
            // user.
            showLoader()
            ApiClient
                .request(getActivityContext(), ApiEndpoints.getReferralsUrl())
                .execute(ReferralResponseCallback(getActivityContext()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onInviteClick() {
        // Sharing runs only when canShareInvite allows it. Otherwise the user gets a toast.
        if (AppUtils.canShareInvite(getActivityContext())) {
            AppUtils.shareInvite(getActivityContext())
        } else {
            AppUtils2.showToast(this, getString(StringIds.shareUnavailable))
        }
    }

    fun showInviteInfoDialog() {
        val dialog: Dialog = b_2(getActivityContext())
            .setTitle(getString(StringIds.inviteInfoTitle))
            .t(getString(StringIds.inviteInfoMessage))
            .A(getString(StringIds.ok)) { di, i -> onInfoDialogOk(di, i) }
            .create()
        dialog.show()
    }

    private fun onInfoDialogOk(dialogInterface: DialogInterface, i: Int) {}

    private object InviteBindingInflater :
        (LayoutInflater) -> ActivityInviteFriendBinding {
        override fun invoke(inflater: LayoutInflater): ActivityInviteFriendBinding {
            return ActivityInviteFriendBinding.inflate(inflater)
        }
    }

    /**
     * An inner class, so it reaches the activity's binding and adapters and holds a reference to
     * the activity.
     */
    inner class ReferralResponseCallback(private val context: Activity) :
        ApiCallback(context) {

        override fun onRetry() {
            hideLoader()
        }

        override fun onErrorResponse(error: String, errorCode: Int) = Unit

        override fun onSuccess(response: String) {
            try {
                // An empty body skips every update, including the timeline and the first-time info
                // dialog.
                if (response.isNotEmpty()) {
                    // Malformed JSON throws from Gson and lands in the catch below, leaving the
                    // screen unchanged.
                    val res = Gson().fromJson(response, ReferralRes::class.java)
                    (getBinding() as ActivityInviteFriendBinding).tvPlaceHolder.visibility =
                        View.VISIBLE.takeIf { res.getReferrals().isNotEmpty() } ?: View.GONE
                    // An empty list never calls setItems, so the adapter keeps whatever it held
                    // before.
                    if (res.getReferrals().isNotEmpty()) {
                        mAdapter.setItems(res.getReferrals())
                    }
                    // Number of referrals that already have a purchase date
                    var completedCount = 0
                    if (res.getReferrals().isNotEmpty()) {
                        // For example, 3 referrals of which 2 have a purchase date give
                        // completedCount = 2 for the timeline.
                        completedCount = res.getReferrals().count { it.getPurchaseDate() != null }
                    }
                    timelineAdapter = TimelineAdapter(getCallerActivity(), completedCount)
                    (getBinding() as ActivityInviteFriendBinding).rvTimeline.adapter = timelineAdapter
                    timelineAdapter.setListener(InviteTimelineListener())
                    // Defaults to true, so the dialog appears on the first successful, non-empty
                    // load. Saving false afterwards limits it to that once.
                    if (AppUtils2.getBooleanPreference(this@InviteFriendActivity, "need_to_show_invite_info", true)) {
                        showInviteInfoDialog()
                        AppUtils2.savePreference(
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
         * Overriding without calling super skips ClickableSpan's default link colour and
         * underline. Only the accent colour is applied.
         */
        override fun updateDrawState(drawState: TextPaint) {
            drawState.color = ContextCompat.getColor(context, ColorIds.accent)
        }

        override fun onClick(widget: View) {
        }
    }
}
