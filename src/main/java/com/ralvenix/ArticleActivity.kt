/*
 * Lists reading material of one type in three level tabs, reusing the appointments layout binding
 * for its toolbar, tabs and pager. The "material_type" extra chooses the toolbar title and is
 * passed, together with a level, to each page's ArticleListFragment. onInit reads that extra
 * before setupViewPager, because both the title and the pages depend on it. Selecting a tab finds
 * its fragment by pager tag and asks it to refresh.
 */
package com.ralvenix

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ralvenix.databinding.ActivityAppointmentsBinding
import com.ralvenix.fragments.ArticleListFragment

class ArticleActivity : BaseActivity<ActivityAppointmentsBinding>() {

    /**
     * Stays empty when the extra is missing; that case gets the general articles title and is
     * still passed to every page.
     */
    var materialType: String = ""
    override val bindingInflater: (inflater: LayoutInflater) -> ActivityAppointmentsBinding =
        ActivityAppointmentsBinding::inflate

    override fun onInit() {
        setupToolbar()
        readIntentExtras()
        setupViewPager()
    }

    private fun setupViewPager() {
        // Three known type strings have their own titles; any other value, including an empty one,
        // falls back to the general articles title.
        val title = when (materialType) {
            "GRAMMAR" -> {
                getString(R.string.grammar_reading)
            }
            "BUSINESS ARTICLE" -> {
                getString(R.string.business_articles)
            }
            "READING WORKSHEET" -> {
                getString(R.string.reading_worksheets)
            }
            else -> {
                getString(R.string.articles)
            }
        }
        setToolbarTitle(title)
        // Fixed mode spreads the three tabs across the full width instead of scrolling them.
        binding.tabLayout.tabMode = TabLayout.MODE_FIXED
        val fm = supportFragmentManager
        val pagerAdapter = ArticlePagerAdapter(fm)
        binding.viewPager.adapter = pagerAdapter
        // A limit of 3 keeps every page attached, so the tag lookup on selection can find it.
        binding.viewPager.offscreenPageLimit = pagerAdapter.getCount()
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                val fragment =
                    supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager.toString() + ":" + position)
                if (fragment != null) {
                    fragment as ArticleListFragment
                    fragment.refresh()
                }
            }
        })
    }

    private fun readIntentExtras() {
        try {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("material_type")) {
                    // If the key holds null, this throws; the catch logs it and materialType stays
                    // empty.
                    materialType = intent.getStringExtra("material_type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private inner class ArticlePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(
            fm,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

        /**
         * The order matches the levels in getItem, and the size, 3, is the page count.
         */
        private val titles = arrayOf<String>(
            getString(R.string.beginner),
            getString(R.string.intermediate),
            getString(R.string.advanced)
        )

        override fun getItem(position: Int): Fragment {
            var fragment: Fragment? = null
            // Positions 0 to 2 map to "BEGINNER", "INTERMEDIATE" and "ADVANCED"; any other
            // position leaves the fragment null, and the !! below throws.
            when (position) {
                0 -> {
                    fragment = ArticleListFragment.newInstance("BEGINNER", materialType)
                }
                1 -> {
                    fragment = ArticleListFragment.newInstance("INTERMEDIATE", materialType)
                }
                2 -> {
                    fragment = ArticleListFragment.newInstance("ADVANCED", materialType)
                }
            }

            fragment!!.arguments = fragment.arguments
            return fragment
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

    }
}
