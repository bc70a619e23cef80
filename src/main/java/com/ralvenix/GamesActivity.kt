/*
 * Shows three level tabs, beginner, intermediate and advanced, each a LevelFragment. setupTabs
 * hides the footer's invite and support entries, fixes the tab mode, sets a LevelPagerAdapter on
 * the view pager and links the tab layout to it, so labels and pages share the adapter's
 * positions. The offscreen limit equals the page count, so all three pages stay loaded.
 */
package com.ralvenix

import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.ralvenix.databinding.ActivityAppointmentsBinding
import com.ralvenix.fragments.LevelFragment

class GamesActivity : BaseActivity<ActivityAppointmentsBinding>() {
    override val bindingInflater: (LayoutInflater) -> ActivityAppointmentsBinding =
        ActivityAppointmentsBinding::inflate

    override fun onInit() {
        setupToolbar(17)
        setupNavigation()
        setupTabs()
    }

    private fun setupTabs() {
        setToolbarTitle("Games")
        footerBinding().llInvite.visibility = View.GONE
        footerBinding().llSupport.visibility = View.GONE

        binding.tabLayout.tabMode = TabLayout.MODE_FIXED

        val fragmentManager = supportFragmentManager
        val pagerAdapter = LevelPagerAdapter(fragmentManager)
        binding.viewPager.adapter = pagerAdapter
        binding.viewPager.offscreenPageLimit = pagerAdapter.getCount()
        // Tab labels come from getPageTitle(), one per entry in titles.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state
     * while the others stay started.
     */
    private inner class LevelPagerAdapter(
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Order must match getItem: index 0 labels the BEGINNER fragment, 1 INTERMEDIATE, 2
         * ADVANCED.
         */
        private val titles = arrayOf(
            getString(R.string.beginner),
            getString(R.string.intermediate),
            getString(R.string.advanced)
        )

        /**
         * Positions outside 0..2 give null and fail at the !!; getCount returns 3, so the pager
         * asks only for 0 to 2.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = when (position) {
                0 -> LevelFragment.newInstance("BEGINNER")
                1 -> LevelFragment.newInstance("INTERMEDIATE")
                2 -> LevelFragment.newInstance("ADVANCED")
                else -> null
            }
            fragment!!.arguments = fragment.arguments
            return fragment
        }

        /**
         * The count comes from titles, so adding a level means adding both a title and a getItem
         * branch.
         */
        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
