/*
 * Checks that each button on the materials menu starts the right list screen with the right
 * "material_type" extra. The expected table pairs each button with its target activity and type
 * string. The irregular verbs screen gets no type, which getStringExtra reports as null.
 */
package com.ralvenix

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaterialActivityTest {

    @Test
    fun eachMaterialOpensItsListWithItsType() {
        Robolectric.buildActivity(MaterialActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            val expected = listOf(
                b.btnInternalArticles to (ArticleActivity::class.java to "ARTICLE"),
                b.btnBtnBusinessArticles to (ArticleActivity::class.java to "BUSINESS ARTICLE"),
                b.btnBtnReadingGrammar to (ArticleActivity::class.java to "GRAMMAR"),
                b.btnBtnReadingWorksheets to (ArticleActivity::class.java to "READING WORKSHEET"),
                b.btnBtnKidsLesson to (KidsLessonActivity::class.java to "KIDS LESSON"),
                b.btnBtnGrammarVideo to (KidsLessonActivity::class.java to "GRAMMAR VIDEO"),
                b.btnBtnIrregularVerbs to (IrregularVerbsActivity::class.java to null)
            )
            // The clicks run in table order on one activity, and each one must produce its own
            // started intent.
            for ((button, target) in expected) {
                button.performClick()
                // nextStartedActivity takes the intent off the queue, so every pass reads the one
                // its own click started and not an earlier one.
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(target.first.name, intent.component?.className)
                assertEquals(target.second, intent.getStringExtra("material_type"))
            }
        }
    }
}
