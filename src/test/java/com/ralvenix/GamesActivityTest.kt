/*
 * Opens GamesActivity for a logged-in user and checks that each of the three level tabs lists the
 * games the test backend has for it. It then checks that tapping a game opens its web address with
 * ACTION_VIEW.
 */
package com.ralvenix

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.fragments.LevelFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamesActivityTest {

    @Test
    fun eachLevelTabListsItsGamesAndATapOpensOne() {
        TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        Robolectric.buildActivity(GamesActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertEquals(3, activity.binding.tabLayout.tabCount)
            // Laying out the pager makes it create its LevelFragments, which the map below is
            // built from.
            activity.binding.viewPager.layOut()
            // Maps each fragment's "level" argument to its games list; it is a lambda so every
            // poll rereads the fragments.
            val lists = { activity.supportFragmentManager.fragments.filterIsInstance<LevelFragment>()
                .associate { it.requireArguments().getString("level") to it.binding.rvGames } }
            val counts = { lists().mapValues { it.value.adapter?.itemCount } }
            // Lists fill in asynchronously; the wait ends when the counts are 2 beginner, 1
            // intermediate and 1 advanced.
            assertTrue(idleMainUntil { counts() == mapOf("BEGINNER" to 2, "INTERMEDIATE" to 1, "ADVANCED" to 1) })

            // Tapping the first advanced game opens its link in an external viewer.
            lists().getValue("ADVANCED").row(0).performClick()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://games.example.com/idiom-quest", opened.dataString)
        }
    }
}
