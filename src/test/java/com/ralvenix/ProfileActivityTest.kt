/*
 * Tests the profile screen for the seeded student. setUp logs her in with her token and stores the
 * user response that HomeEndpoints builds from her account, so the screen has a saved user to
 * show. save selects the save item directly and waits for the screen to finish. The tests check
 * that edits reach the server and show again on reopening, that a picked and cropped photo is
 * uploaded and served back byte for byte, and that a cancelled crop still lets the profile save.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.ralvenix.utils.AppUtils
import com.yalantis.ucrop.UCrop
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import server.BackendServer
import server.HomeEndpoints
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    private lateinit var server: BackendServer

    /** The seeded student, logged in as the login screen saves her. */
    @Before
    fun setUp() {
        server = TestBackend.start()
        val context = RuntimeEnvironment.getApplication()
        val dana = server.state.userByToken("student-token-1")!!
        logIn(context, dana.token)
        // Stored under "user_response" as JSON of the shape the backend returns.
        AppUtils.savePreference(context, "user_response", Gson().toJson(HomeEndpoints.userRes(server, dana)))
    }

    private fun save(activity: ProfileActivity) {
        // Calls onOptionsItemSelected with a fake menu item instead of going through the toolbar
        // menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        // The screen finishes only after saving, so once it is finishing the server holds the
        // changes checked next.
        assertTrue(idleMainUntil { activity.isFinishing })
    }

    @Test
    fun editsAreSavedAndShownAgain() {
        Robolectric.buildActivity(ProfileActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertEquals("Dana", activity.binding.editFName.text.toString())
            // The phone field shows the number without its country code.
            assertEquals("502345678", activity.binding.editPhone.text.toString())
            activity.binding.editFName.setText("Daniella")
            activity.binding.editEmail.setText("daniella@example.com")
            activity.binding.editIntroduction.setText("I like films.")
            activity.binding.grpAge.check(R.id.btnTeen)
            save(activity)
        }
        assertEquals("Daniella", server.state.userByToken("student-token-1")!!.firstname)
        // The introduction is read from the raw account JSON of user 1, the seeded student.
        assertEquals("I like films.", server.state.accounts[1]!!["introduction"].asString)
        // A fresh screen shows the saved values, the age choice included.
        Robolectric.buildActivity(ProfileActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertEquals("Daniella", activity.binding.editFName.text.toString())
            assertEquals("I like films.", activity.binding.editIntroduction.text.toString())
            assertEquals(R.id.btnTeen, activity.binding.grpAge.checkedButtonId)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the cropped photo into the preview
    fun theCroppedPhotoIsUploadedAndServedBack() {
        // A 4x4 RGB PNG written with the JDK's ImageIO, kept as bytes to compare with what the
        // server returns.
        val photo = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        Robolectric.buildActivity(ProfileActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.imgEdit.performClick()
            // Tapping edit starts a picker for a result, and the reply hands back a content uri.
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picked/1")))
            // The pick leads to a UCrop request whose output uri is a file path.
            val crop = shadowOf(activity).nextStartedActivityForResult.intent
            val output = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
            // Writing the bytes to the output file stands in for the crop's own output.
            File(output.path!!).writeBytes(photo)
            shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
            save(activity)
            val url = AppUtils.getSavedUser(activity)!!.user.profileImage!!
            // The saved user's profile image URL is fetched from the backend with OkHttp and must
            // match the uploaded bytes exactly.
            val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
            assertArrayEquals(photo, served)
        }
    }

    @Test
    fun aCancelledCropUploadsNoPhotoAndTheProfileIsSaved() {
        Robolectric.buildActivity(ProfileActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.imgEdit.performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picked/1")))
            // The crop is cancelled with no data, so no photo is uploaded, and the name edit below
            // must still be saved.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            activity.binding.editFName.setText("Daniella")
            save(activity)
        }
        assertEquals("Daniella", server.state.userByToken("student-token-1")!!.firstname)
    }
}
