/*
 * Runs a paged intro with a dot indicator and one button that either moves the pager forward or,
 * on the page at index 2, starts the notification permission step. Both the button and the page
 * listener act on the same binding.pager. Every path ends in navigateToMain, which records that
 * the intro was seen and closes this screen.
 */
package com.ralvenix

import adapters.IntroPagerAdapter
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.ralvenix.utils.AppUtils
import com.ralvenix.databinding.ActivityIntroBinding
import androidx.activity.result.contract.ActivityResultContracts

class IntroActivity : BaseActivity<ActivityIntroBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityIntroBinding =
        IntroBindingInflater
    /**
     * This is a field initializer because the launcher must be registered before the activity is
     * started; the user's answer comes back through onPermissionResult.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            onPermissionResult(granted)
        }

    override fun onInit() {
        setupToolbar()
        setupPager()
    }

    private fun setupPager() {
        val adapter = IntroPagerAdapter(currentActivity())
        binding.pager.adapter = adapter
        // Setting the limit to the page count keeps every page alive, so swiping back and forth
        // never recreates them.
        binding.pager.offscreenPageLimit = adapter.count
        binding.dotsIndicator.apply {
            setSliderColor(
                ContextCompat.getColor(currentActivity(), R.color.indicator_dot),
                ContextCompat.getColor(currentActivity(), R.color.accent)
            )
            setSliderWidth(35f)
            setSliderHeight(15f)
            setSlideMode(3)
            setIndicatorStyle(4)
            setupWithViewPager(binding.pager)
        }
        binding.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageScrollStateChanged(state: Int) = Unit
            // Any index other than 2 sets the label back to next, so swiping backwards also
            // restores it.
            override fun onPageSelected(position: Int) {
                // The last page shows the "get started" label
                if (position == 2) {
                    binding.btnGetStarted.text = getString(R.string.get_started)
                } else {
                    binding.btnGetStarted.text = getString(R.string.next)
                }
            }
        })
        binding.btnGetStarted.setOnClickListener { onNextClick() }
    }

    private fun onNextClick() {
        // On index 2 the button starts the permission step; otherwise it moves one page forward,
        // for example from 0 to 1.
        if (binding.pager.currentItem == 2) {
            requestNotificationPermission()
        } else {
            binding.pager.currentItem = binding.pager.currentItem + 1
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions go
        // straight to the main screen, as does an already granted permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (AppUtils.hasPermissions(
                    currentActivity(),
                    arrayOf("android.permission.POST_NOTIFICATIONS")
                )
            ) {
                navigateToMain()
            } else {
                permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            }
        } else {
            navigateToMain()
        }
    }

    private fun onPermissionResult(granted: Boolean) {
        // Whichever answer the user gives, the flow continues to the main screen.
        if (granted) {
            navigateToMain()
        } else {
            navigateToMain()
        }
    }

    fun navigateToMain() {
        AppUtils.savePreference(this, "need_to_show_intro", false)
        val intent = Intent(currentActivity(), MainUserActivity::class.java).apply {
            putExtra("needToNavigateBook", true)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainUserActivity in the task has the
            // screens above it removed and gets this intent through onNewIntent instead of being
            // created again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        AppUtils.launchActivity(this, intent)
        AppUtils.closeActivity(this)
    }

    private object IntroBindingInflater :
        (LayoutInflater) -> ActivityIntroBinding {
        override fun invoke(inflater: LayoutInflater): ActivityIntroBinding {
            return ActivityIntroBinding.inflate(inflater)
        }
    }
}
