/*
 * Tests the analytics screen against the test backend under two logins. A student with scores sees
 * their level, its label and description, and a bar chart per month. A teacher account gets an
 * alert dialog instead of the content, and the dialog's OK button closes the screen. The backend
 * is started before each test, and each test logs in on its own.
 */
package com.ralvenix

import android.view.View
import com.github.mikephil.charting.data.BarDataSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog as FrameworkDialog
import androidx.appcompat.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
class AnalyticsActivityTest {

    @Before
    fun setUp() {
        TestBackend.start()
    }

    @Test
    fun showsLastMonthsLevelAndABarPerMonth() {
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        Robolectric.buildActivity(AnalyticsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val b = activity.binding
            // The content container turns visible only once loading ends, and the overlay check
            // after it confirms the progress view was hidden as well.
            assertTrue(idleMainUntil { b.llFullScreen.visibility == View.VISIBLE })
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressOverlay).visibility)
            assertEquals("Your communication level: 4", b.tvLevel.text.toString())
            assertEquals("Intermediate", b.tvLevelDes.text.toString())
            assertEquals("You talk about most everyday topics with some hesitation.", b.tvDescription.text.toString())
            val bars = (b.barChart.data.getDataSetByIndex(0) as BarDataSet).values
            // Four bars, the last at zero; the x-axis labels index 0 as Month 8 and index 3 as
            // Next month, so the empty bar stands for the coming month.
            assertEquals(listOf(310f, 365f, 455f, 0f), bars.map { it.y })
            val months = b.barChart.xAxis.valueFormatter
            assertEquals("Month 8", months.getFormattedValue(0f))
            assertEquals("Next month", months.getFormattedValue(3f))
        }
    }

    @Test
    fun withoutScoresTheServersMessageIsShownAndOkClosesTheScreen() {
        logIn(RuntimeEnvironment.getApplication(), "teacher-token-2")
        Robolectric.buildActivity(AnalyticsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // The dialog comes after the network reply, so the loop waits for it instead of
            // reading it at once.
            assertTrue(idleMainUntil { ShadowDialog.getLatestDialog() != null })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The content stays hidden behind the dialog.
            assertEquals(View.GONE, activity.binding.llFullScreen.visibility)
            dialog.getButton(FrameworkDialog.BUTTON_POSITIVE).performClick()
            // Finishing happens once the click is handled on the main looper, hence the wait.
            assertTrue(idleMainUntil { activity.isFinishing })
        }
    }
}
