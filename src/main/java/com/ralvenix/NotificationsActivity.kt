/*
 * Shows two pages of NotificationListFragment, notifications and private messages, in a ViewPager
 * tied to a fixed TabLayout and built on the appointments layout binding.
 */
package com.ralvenix

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.ralvenix.fragments.NotificationListFragment
import com.ralvenix.databinding.ActivityAppointmentsBinding

class NotificationsActivity : BaseActivity<ActivityAppointmentsBinding>() {

    private inner class TabsAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * The size of this array sets the page count, so adding a title without a matching getItem
         * case leaves fragment null and the !! below throws.
         */
        private val tabTitles = arrayOf(
            getString(R.string.notifications_section),
            getString(R.string.private_messages)
        )

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getItem(position: Int): Fragment {
            var fragment: Fragment? = null
            when (position) {
                // The tab position is passed as the fragment's argument, 0 for notifications and 1
                // for private messages.
                0 -> fragment = NotificationListFragment.newInstance(0)
                1 -> fragment = NotificationListFragment.newInstance(1)
            }
            fragment!!.arguments = fragment.arguments
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabTitles[position]
        }
    }

    override val bindingInflater: (LayoutInflater) -> ActivityAppointmentsBinding =
        ActivityAppointmentsBinding::inflate

    private fun initViews() {
        setToolbarTitle(getString(R.string.notifications_section))
        binding.tabLayout.setTabMode(TabLayout.MODE_FIXED)

        val adapter = TabsAdapter(supportFragmentManager)
        binding.viewPager.adapter = adapter
        // Set to the page count of 2, so both fragments stay created while the user switches tabs.
        binding.viewPager.offscreenPageLimit = adapter.count
        // Tab labels come from getPageTitle.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }

    override fun onInit() {
        setupToolbar()
        initViews()
    }

    companion object
}
