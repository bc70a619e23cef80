/*
 * Tests the material list screen for one material type. The toolbar shows the type's title and
 * three level tabs each hold a list fragment. Tapping a row opens the detail screen with the
 * material's id and the same type.
 */
package com.ralvenix

import android.content.Intent
import com.ralvenix.fragments.ArticleListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest {

    @Test
    fun theLevelTabsListTheTypesMaterialsAndATapOpensOne() {
        TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        logIn(app, "student-token-1")
        val intent = Intent(app, ArticleActivity::class.java).putExtra("material_type", "ARTICLE")
        Robolectric.buildActivity(ArticleActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            assertEquals(activity.getString(R.string.articles), activity.toolbarBinding().toolbar.title)
            assertEquals(3, activity.binding.tabLayout.tabCount)
            // Laying out the pager creates its pages, so the list fragments exist to be found.
            activity.binding.viewPager.layOut()
            // A lambda, so each poll reads the attached fragments and their adapters anew.
            val lists = { activity.supportFragmentManager.fragments.filterIsInstance<ArticleListFragment>()
                .associate { it.requireArguments().getString("level") to it.binding.rvArticles } }
            // Expected counts per level: one beginner, two intermediate, none advanced.
            assertTrue(idleMainUntil { lists().mapValues { it.value.adapter?.itemCount } == mapOf("BEGINNER" to 1, "INTERMEDIATE" to 2, "ADVANCED" to 0) })

            lists().getValue("INTERMEDIATE").row(0).performClick()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(ArticleDetailActivity::class.java.name, opened.component?.className)
            // The first intermediate row is material 2, and the type is passed on unchanged.
            assertEquals(2, opened.getIntExtra("id", 0))
            assertEquals("ARTICLE", opened.getStringExtra("material_type"))
        }
    }
}
