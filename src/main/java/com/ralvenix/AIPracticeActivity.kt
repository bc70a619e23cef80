/*
 * Hosts a two-page pager, conversation first and history second, and forwards "practice_completed"
 * local broadcasts to both pages. onInit registers the receiver, reads the starting page from the
 * intent and then builds the pager. The receiver finds each page fragment by the tag the pager
 * adapter gives it, so only pages that have already been created are updated. The receiver is
 * unregistered in onDestroy.
 */
package com.ralvenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.ralvenix.databinding.ActivityAppointmentsBinding
import com.ralvenix.fragments.ConversationFragment
import com.ralvenix.fragments.HistoryFragment

internal class AIPracticeActivity : BaseActivity<ActivityAppointmentsBinding>() {

    /**
     * Set in onInit and unregistered in onDestroy; if onDestroy runs before onInit, reading it
     * throws and the catch there absorbs it.
     */
    private lateinit var commonReceiver: PracticeCompletedReceiver

    /**
     * Index of the page shown first: 0 (conversation) unless the launching intent carries a "tab"
     * extra.
     */
    private var selectedTab: Int = 0
    lateinit var pagerAdapter: PracticePagerAdapter
    override val bindingInflater: (LayoutInflater) -> ActivityAppointmentsBinding =
        ActivityAppointmentsBinding::inflate

    override fun onInit() {
        //register practice completed broadcast
        val commonFilter = IntentFilter()
        commonFilter.addAction("practice_completed")
        commonReceiver = PracticeCompletedReceiver()
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(commonReceiver, commonFilter)
        setupToolbar(7)
        // Must run before setupTabs, which applies selectedTab as the pager's current item.
        readTabFromIntent()
        setupTabs()
    }

    //setup tabs & viewpager
    private fun setupTabs() {
        setToolbarTitle(getString(R.string.AI_practice))
        footerBinding().llInvite.visibility = View.GONE
        footerBinding().llSupport.visibility = View.GONE
        binding.tabLayout.tabMode = TabLayout.MODE_FIXED
        pagerAdapter = PracticePagerAdapter(supportFragmentManager)
        binding.viewPager.adapter = pagerAdapter
        // With the limit equal to the page count (2), both page fragments stay attached, so the
        // receiver can find either one by tag whichever tab is showing.
        binding.viewPager.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        // Set after the adapter is attached; ViewPager clamps an index outside 0..count-1 to the
        // nearest page.
        binding.viewPager.currentItem = selectedTab
    }

    private fun readTabFromIntent() {
        try {
            if (intent.extras != null && intent.extras!!.containsKey("tab")) {
                // getIntExtra falls back to 0 if the "tab" value is not an int.
                selectedTab = intent.getIntExtra("tab", 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    inner class PracticePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Order must match getItem: index 0 is the conversation title, index 1 the history title.
         */
        private val titles: Array<String>

        // page count
        override fun getCount(): Int {
            return titles.size
        }

        // page title
        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        // page fragment
        override fun getItem(position: Int): Fragment {
            var fragment: Fragment? = null
            // Only positions 0 and 1 create a fragment; getCount reports two pages, so the pager
            // asks for no other position.
            when (position) {
                0 -> {
                    fragment = ConversationFragment()
                }
                1 -> {
                    fragment = HistoryFragment()
                }
            }
            fragment!!.arguments = fragment.arguments
            return fragment
        }

        //constructor
        init {
            titles = arrayOf(
                getString(R.string.conversation),
                getString(R.string.history)
            )
        }
    }

    inner class PracticeCompletedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Kotlin's equals on the nullable action is null-safe, so an intent with no action
                // is ignored.
                if (intent.action.equals("practice_completed")) {
                    // FragmentPagerAdapter tags its fragments "android:switcher:<container
                    // id>:<item id>", and the item id defaults to the position, so this looks up
                    // page 0.
                    var fragment = supportFragmentManager.findFragmentByTag(
                        "android:switcher:" + R.id.viewPager + ":0"
                    )

                    if (fragment != null) {
                        (fragment as ConversationFragment).presenter.onPracticeCompleted(intent.getStringExtra("threadId")!!)
                        fragment.onPracticeCompleted(intent.getStringExtra("threadId")!!)
                    }

                    // Same lookup for page 1, the history fragment.
                    fragment = supportFragmentManager.findFragmentByTag(
                        "android:switcher:" + R.id.viewPager + ":1"
                    )

                    if (fragment != null) {
                        (fragment as HistoryFragment).presenter.onPracticeCompleted(intent.getStringExtra("threadId")!!)
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        try {
            LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(commonReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
