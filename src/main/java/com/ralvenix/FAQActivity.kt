/*
 * Shows the FAQ list: the toolbar is titled, the footer's invite and support entries are hidden,
 * and a FaqAdapter built with the current activity fills the recycler view.
 */
package com.ralvenix

import adapters.FaqAdapter
import android.view.LayoutInflater
import android.view.View
import com.ralvenix.databinding.ActivityListBinding

class FAQActivity : BaseActivity<ActivityListBinding>() {
    override val bindingInflater: (LayoutInflater) -> ActivityListBinding =
        ActivityListBinding::inflate
    lateinit var mAdapter: FaqAdapter

    override fun onInit() {
        setupToolbar()
        setupNavigation()
        setupViews()
    }

    private fun setupViews() {
        setToolbarTitle(getString(R.string.faq))

        footerBinding().llInvite.visibility = View.GONE

        footerBinding().llSupport.visibility = View.GONE

        mAdapter = FaqAdapter(currentActivity())
        binding.recyclerView.adapter = mAdapter
    }
}
