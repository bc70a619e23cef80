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
import com.ralvenix.utils.AppUtils2
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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

    abstract val bindingInflater: (LayoutInflater) -> VB

    lateinit var binding: VB
        private set

    private lateinit var baseBinding: ActivityBaseBinding

    /** The number of this screen in the navigation (1 home … 17 games), 0 for none. */
    var screenId = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseBinding = ActivityBaseBinding.inflate(layoutInflater)
        binding = bindingInflater(layoutInflater)
        baseBinding.contentFrame.addView(binding.root)
        setContentView(baseBinding.root)
        // the toolbar is the action bar: it shows the screen's options menu
        setSupportActionBar(toolbarBinding().toolbar)
        footerBinding().llSupport.setOnClickListener { AppUtils.openSupport(this) }
        val invite = screens[INVITE_SCREEN]
        footerBinding().llInvite.visibility = if (invite == null) View.GONE else View.VISIBLE
        footerBinding().llInvite.setOnClickListener { openScreen(INVITE_SCREEN) }
        onInit()
    }

    /** The screen's own set-up, run once its binding is in place. */
    open fun onInit() {}

    /** The toolbar with a back arrow; [screenId] is the screen's number in the navigation. */
    fun setupToolbar(screenId: Int = this.screenId) {
        this.screenId = screenId
        val toolbar = toolbarBinding().toolbar
        toolbar.navigationIcon = DrawerArrowDrawable(this).apply {
            color = ContextCompat.getColor(this@BaseActivity, R.color.white)
            progress = 1f
        }
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /** The drawer of the screens the app reaches only from here, the current one checked. */
    fun setupNavigation() {
        val navigationView = baseBinding.navigationView
        navigationView.menu.clear()
        for ((number, screen) in screens) {
            navigationView.menu.add(0, number, number, screen.first).isCheckable = true
        }
        if (screens.containsKey(screenId)) navigationView.setCheckedItem(screenId)
        navigationView.setNavigationItemSelectedListener { item ->
            baseBinding.drawerLayout.closeDrawers()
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
        val screen = screens[number] ?: return
        AppUtils2.launchActivity(this, Intent(this, screen.second))
    }

    fun setToolbarTitle(title: String) {
        toolbarBinding().toolbar.title = title
    }

    fun toolbarBinding(): LayoutToolbarBinding = baseBinding.toolbarInclude

    fun footerBinding(): LayoutFooterBinding = baseBinding.footerInclude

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
            12 to (R.string.change_password to ChangePasswordActivity::class.java),
            10 to (R.string.profile to ProfileActivity::class.java),
            15 to (R.string.policies_text to PolicyActivity::class.java),
            4 to (R.string.preferences to PreferenceActivity::class.java),
            18 to (R.string.settings to SettingActivity::class.java),
            19 to (R.string.payment_settings to PaymentSettingsActivity::class.java),
        )
    }

    // Sign-in (issue 10)

    /** Places the screen's own content in the frame (a Gravity value). */
    fun setContentGravity(gravity: Int) {
        (binding.root.layoutParams as android.widget.FrameLayout.LayoutParams).gravity = gravity
        binding.root.requestLayout()
    }

    // Membership and payment: the e-mail a payment needs goes to the profile; on success the saved
    // user is replaced and "update_profile" is broadcast (CardActivity then pays)
    fun requestEmailVerification(email: String, onVerified: (() -> Unit)?) {
        showProgress()
        val body = RequestBuilder.build(this, JSONObject().put("email", email))
        ApiClient.post(this, body, ApiEndpoints.emailVerification()).enqueue(object : ApiCallback(this) {
            override fun onSuccess(response: String) {
                AppUtils2.savePreference(this@BaseActivity, "user_response", response)
                LocalBroadcastManager.getInstance(this@BaseActivity).sendBroadcast(Intent("update_profile"))
                onVerified?.invoke()
            }

            override fun onComplete() = hideProgress()
        })
    }
}
