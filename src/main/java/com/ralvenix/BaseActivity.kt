/*
 * Every screen extends this class. onCreate inflates the shared frame and the screen's binding,
 * puts the binding into contentFrame, makes the toolbar the action bar and wires the footer, then
 * calls onInit, so subclasses set up there with both ready. setupToolbar and setupNavigation each
 * replace the toolbar's navigation icon and click, so whichever runs last decides between going
 * back and opening the drawer. The companion's screens map drives the drawer items and the
 * footer's invite link. The class also hosts shared helpers for booking dialogs, e-mail
 * verification and expired logins.
 */
package com.ralvenix

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.viewbinding.ViewBinding
import com.ralvenix.databinding.ActivityBaseBinding
import com.ralvenix.databinding.LayoutFooterBinding
import com.ralvenix.databinding.LayoutToolbarBinding
import com.ralvenix.utils.AppUtils
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralvenix.objects.AppointmentDetailTempRes
import com.ralvenix.objects.SessionPreferencesRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

/**
 * The frame every screen shows: the toolbar with its title, the screen's own binding, the footer
 * (invite and support) and the navigation drawer. One member a purpose:
 * [bindingInflater], [binding], [onInit], [setupToolbar] (with the screen number),
 * [setupNavigation], [setToolbarTitle], [toolbarBinding], [footerBinding],
 * [showProgress]/[hideProgress] and [currentActivity].
 */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {

    /**
     * Called once in onCreate with the activity's inflater; its result becomes binding.
     */
    abstract val bindingInflater: (LayoutInflater) -> VB

    /**
     * Set in onCreate before onInit runs. Reading it earlier, for example from a field
     * initializer, throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB
        private set

    private lateinit var baseBinding: ActivityBaseBinding

    /** The number of this screen in the navigation (1 home … 17 games), 0 for none. */
    var screenId = 0
        /**
         * Changed only through setupToolbar. setupNavigation reads it to check the current drawer
         * item and to skip reopening the current screen.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseBinding = ActivityBaseBinding.inflate(layoutInflater)
        binding = bindingInflater(layoutInflater)
        // The screen's root goes into contentFrame before setContentView, so it is laid out inside
        // the shared frame. setContentGravity later casts its layout params to
        // FrameLayout.LayoutParams.
        baseBinding.contentFrame.addView(binding.root)
        setContentView(baseBinding.root)
        // the toolbar is the action bar: it shows the screen's options menu
        setSupportActionBar(toolbarBinding().toolbar)
        footerBinding().llSupport.setOnClickListener { AppUtils.openSupport(this) }
        // The invite link is hidden when the screens map has no entry for INVITE_SCREEN. The link
        // opens that same entry.
        val invite = screens[INVITE_SCREEN]
        footerBinding().llInvite.visibility = if (invite == null) View.GONE else View.VISIBLE
        footerBinding().llInvite.setOnClickListener { openScreen(INVITE_SCREEN) }
        // Runs last, after the toolbar is the action bar, so subclasses can call setToolbarTitle
        // and setupToolbar from onInit.
        onInit()
    }

    /** The screen's own set-up, run once its binding is in place. */
    open fun onInit() {}

    /** The toolbar with a back arrow; [screenId] is the screen's number in the navigation. */
    fun setupToolbar(screenId: Int = this.screenId) {
        // With no argument the default keeps the current number, so only the icon and its click
        // change.
        this.screenId = screenId
        val toolbar = toolbarBinding().toolbar
        toolbar.navigationIcon = DrawerArrowDrawable(this).apply {
            color = ContextCompat.getColor(this@BaseActivity, R.color.white)
            // Progress 1 draws the drawer-arrow icon as a back arrow. setupNavigation leaves
            // progress at 0, which draws the three-line menu icon.
            progress = 1f
        }
        // Goes through the back dispatcher, so registered back callbacks run before the activity
        // closes.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /** The drawer of the screens the app reaches only from here, the current one checked. */
    fun setupNavigation() {
        val navigationView = baseBinding.navigationView
        // Clearing first keeps a second call from adding every item twice.
        navigationView.menu.clear()
        // Each item's id and order are its screen number. The map is sorted, so the drawer lists
        // items by number, for example 2 (appointments) before 4 (preferences).
        for ((number, screen) in screens) {
            navigationView.menu.add(0, number, number, screen.first).isCheckable = true
        }
        // A screenId that is not in the map, such as the default 0, leaves no item checked.
        if (screens.containsKey(screenId)) navigationView.setCheckedItem(screenId)
        navigationView.setNavigationItemSelectedListener { item ->
            baseBinding.drawerLayout.closeDrawers()
            // Picking the current screen only closes the drawer. Returning true lets the tapped
            // item show as checked.
            if (item.itemId != screenId) openScreen(item.itemId)
            true
        }
        val toolbar = toolbarBinding().toolbar
        toolbar.navigationIcon = DrawerArrowDrawable(this).apply {
            color = ContextCompat.getColor(this@BaseActivity, R.color.white)
        }
        toolbar.navigationContentDescription = getString(R.string.open_menu)
        toolbar.setNavigationOnClickListener {
            baseBinding.drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun openScreen(number: Int) {
        // A number with no entry in screens does nothing.
        val screen = screens[number] ?: return
        AppUtils.launchActivity(this, Intent(this, screen.second))
    }

    fun setToolbarTitle(title: String) {
        // through the action bar, or the window title would replace it once the screen is created
        supportActionBar!!.title = title
    }

    fun toolbarBinding(): LayoutToolbarBinding = baseBinding.toolbarInclude

    fun footerBinding(): LayoutFooterBinding = baseBinding.footerInclude

    /**
     * Shows the shared overlay over the whole frame; calls do not nest, so one hideProgress hides
     * it whatever number of showProgress calls came before.
     */
    fun showProgress() {
        baseBinding.progressOverlay.visibility = View.VISIBLE
    }

    fun hideProgress() {
        baseBinding.progressOverlay.visibility = View.GONE
    }

    fun currentActivity(): Activity = this

    companion object {
        private const val INVITE_SCREEN = 9

        /** The screens the navigation opens, by their number: title and activity. */
        val screens: Map<Int, Pair<Int, Class<out Activity>>> = sortedMapOf(
            7 to (R.string.AI_practice to AIPracticeActivity::class.java),
            8 to (R.string.notifications_section to NotificationsActivity::class.java),
            9 to (R.string.invite_friends to InviteFriendActivity::class.java),
            11 to (R.string.analytics to AnalyticsActivity::class.java),
            5 to (R.string.materials to MaterialActivity::class.java),
            2 to (R.string.appointments_title to AppointmentsActivity::class.java),
            12 to (R.string.change_password to ChangePasswordActivity::class.java),
            10 to (R.string.profile to ProfileActivity::class.java),
            15 to (R.string.policies_text to PolicyActivity::class.java),
            16 to (R.string.podcasts to PodcastActivity::class.java),
            17 to (R.string.games to GamesActivity::class.java),
            4 to (R.string.preferences to PreferenceActivity::class.java),
            18 to (R.string.settings to SettingActivity::class.java),
            19 to (R.string.payment_settings to PaymentSettingsActivity::class.java),
        )
    }

    // What back closes before the screen itself: the open drawer
    inner class Dismissible {
        /**
         * As an inner class, it reads the drawer of the activity that created it.
         */
        fun isShowing(): Boolean = baseBinding.drawerLayout.isDrawerOpen(GravityCompat.START)
        fun dismiss() = baseBinding.drawerLayout.closeDrawers()
    }

    /**
     * Always returns a new instance, never null, despite the nullable return type.
     */
    fun dismissible(): Dismissible? = Dismissible()



    /** Places the screen's own content in the frame (a Gravity value). */
    fun setContentGravity(gravity: Int) {
        (binding.root.layoutParams as android.widget.FrameLayout.LayoutParams).gravity = gravity
        // The cast throws ClassCastException unless the root's params are FrameLayout ones.
        // requestLayout is needed because changing the params alone does not trigger a new layout.
        binding.root.requestLayout()
    }

    // The e-mail a payment needs goes to the profile; on success the saved
    // user is replaced and "update_profile" is broadcast (CardActivity then pays)
    fun requestEmailVerification(email: String, onVerified: (() -> Unit)?) {
        // The overlay is hidden again in the callback's onComplete.
        showProgress()
        val body = RequestBuilder.build(this, JSONObject().put("email", email))
        ApiClient.post(this, body, ApiEndpoints.emailVerification()).enqueue(object : ApiCallback(this) {
            override fun onSuccess(response: String) {
                // The response replaces the saved user_response, the same key that login and
                // sign-up fill.
                AppUtils.savePreference(this@BaseActivity, "user_response", response)
                LocalBroadcastManager.getInstance(this@BaseActivity).sendBroadcast(Intent("update_profile"))
                // Runs after the broadcast, so receivers of update_profile have already been told
                // when the caller continues.
                onVerified?.invoke()
            }

            override fun onComplete() = hideProgress()
        })
    }

    // The intro video, the refresh hook, the follow-up after a booking
    /** A teacher's intro video, in the app that plays its link. */
    fun openVideo(context: Context, url: String) {
        AppUtils.openUrl(context, url)
    }

    /** A screen that reloads itself when asked ([baseListener]). */
    interface RefreshListener {
        fun onRefresh()
    }

    var baseListener: RefreshListener? = null

    /** After a booking, with no session preferences saved yet: the booking, and an offer to set them. */
    fun showSessionPreferencesDialog(hasSubscription: Boolean, isReschedule: Boolean, appointment: AppointmentDetailTempRes) {
        showBookedDialog(isReschedule, appointment, getString(R.string.session_preferences_prompt), R.string.set_preferences)
    }

    /** After a booking: the booking and the session preferences that will go with it. */
    fun showSavedPreferencesDialog(
        hasSubscription: Boolean, isReschedule: Boolean, appointment: AppointmentDetailTempRes,
        preferences: SessionPreferencesRes
    ) {
        // Lists the expectations, with null treated as empty, followed by the teacher sex
        // preference when it is neither null nor empty. For example, ["Grammar", "Speaking"] with
        // "female" is shown as "Grammar, Speaking, female".
        val saved = preferences.data.expectations.orEmpty() + listOfNotNull(preferences.data.teacherSexPreference?.ifEmpty { null })
        showBookedDialog(
            isReschedule, appointment, getString(R.string.session_preferences_saved, saved.joinToString(", ")),
            R.string.change_preferences
        )
    }

    /** OK opens the appointment; [preferencesLabel] opens it with the preferences screen on top. */
    private fun showBookedDialog(isReschedule: Boolean, appointment: AppointmentDetailTempRes, preferences: String, preferencesLabel: Int) {
        // setCancelable(false) means only a button closes the dialog, and both buttons open the
        // appointment detail, so the user always ends on it.
        MaterialAlertDialogBuilder(this)
            .setTitle(if (isReschedule) R.string.session_rescheduled else R.string.session_booked)
            .setMessage("${appointment.teacherName}\n${appointment.date}, ${appointment.startTime} - ${appointment.endTime}\n\n$preferences")
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> openAppointmentDetail(false, isReschedule, appointment) }
            .setNeutralButton(preferencesLabel) { _, _ ->
                openAppointmentDetail(false, isReschedule, appointment)
                // Launched after the detail screen, so the preferences screen sits on top of it.
                AppUtils.launchActivity(this, Intent(this, PreferenceActivity::class.java))
            }
            .show()
    }

    /** The booked appointment's detail; the booking and teacher screens behind it close. */
    fun openAppointmentDetail(hasSubscription: Boolean, isReschedule: Boolean, appointment: AppointmentDetailTempRes) {
        // Sent before the detail opens, to any receiver registered for this action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("finish_coach_detail_activity"))
        val intent = Intent(this, AppointmentDetailActivity::class.java)
        intent.putExtra("appointmentId", appointment.appointmentId)
        // If an AppointmentDetailActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings
        // that one forward and removes the screens above it, rather than stacking a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        AppUtils.launchActivity(this, intent)
        // The current screen closes once the detail is launched.
        AppUtils.closeActivity(this)
    }

    /** No network: said as a toast. */
    fun showNoInternet(isErrorMessage: Boolean, isInfoMessage: Boolean) {
        AppUtils.showToast(this, getString(R.string.no_internet))
    }

    /** No network: said in a dialog, which stays until it is closed. */
    fun showNoNetwork() {
        // Only the button or a tap outside closes the dialog; nothing is retried.
        MaterialAlertDialogBuilder(this).setMessage(R.string.no_internet).setPositiveButton(R.string.ok, null).show()
    }

    /** HTTP 307 from the server: the session is over; the saved login is dropped. */
    fun handleRedirect() {
        // Only token and user_response are removed; other saved keys, such as userId, stay. The
        // toast and the close follow.
        AppUtils.removePreference(this, "token")
        AppUtils.removePreference(this, "user_response")
        AppUtils.showToast(this, getString(R.string.session_expired))
        AppUtils.closeActivity(this)
    }
}
