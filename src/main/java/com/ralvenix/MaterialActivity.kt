/*
 * Shows a menu of learning-material buttons, each opening another screen through
 * AppUtils.launchActivity. ArticleActivity and KidsLessonActivity are each reached from several
 * buttons, told apart only by a "material_type" string extra, while IrregularVerbsActivity gets no
 * extra. onInit sets up the toolbar and then wires the buttons.
 */
package com.ralvenix

import android.content.Intent
import android.view.LayoutInflater
import com.ralvenix.utils.AppUtils
import com.ralvenix.databinding.ActivityMaterialBinding

class MaterialActivity : BaseActivity<ActivityMaterialBinding>() {
    /**
     * Inflater reference supplied to BaseActivity through this override; the binding used below
     * comes from it.
     */
    override val bindingInflater: (LayoutInflater) -> ActivityMaterialBinding =
        ActivityMaterialBinding::inflate

    private fun setupClickListeners() {
        setToolbarTitle(getString(R.string.materials))
        // Inside with(binding) `this` is the binding, so the activity must be named as
        // this@MaterialActivity.
        with(binding) {
            btnInternalArticles.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), ArticleActivity::class.java).apply {
                        // This button and the business, grammar and worksheet buttons all open
                        // ArticleActivity, and only this extra value differs, e.g. "ARTICLE" here
                        // versus "GRAMMAR" below.
                        putExtra("material_type", "ARTICLE")
                    })

            }

            btnBtnBusinessArticles.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), ArticleActivity::class.java).apply {
                        putExtra("material_type", "BUSINESS ARTICLE")
                    })

            }

            // Kids lessons and grammar videos share KidsLessonActivity in the same way, separated
            // only by their extra.
            btnBtnKidsLesson.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), KidsLessonActivity::class.java).apply {
                        putExtra("material_type", "KIDS LESSON")
                    })
            }

            btnBtnGrammarVideo.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), KidsLessonActivity::class.java).apply {
                        putExtra("material_type", "GRAMMAR VIDEO")
                    })
            }

            btnBtnReadingGrammar.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), ArticleActivity::class.java).apply {
                        putExtra("material_type", "GRAMMAR")
                    })
            }

            btnBtnReadingWorksheets.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), ArticleActivity::class.java).apply {
                        putExtra("material_type", "READING WORKSHEET")
                    })
            }

            // The only button that starts its screen without a "material_type" extra.
            btnBtnIrregularVerbs.setOnClickListener {
                AppUtils.launchActivity(
                    this@MaterialActivity, Intent(currentActivity(), IrregularVerbsActivity::class.java)
                )
            }
        }
    }

    override fun onInit() {
        // The toolbar is set up before setupClickListeners, which also sets the toolbar title.
        setupToolbar(5)
        setupClickListeners()
    }
}
