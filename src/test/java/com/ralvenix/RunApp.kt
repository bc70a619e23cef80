/*
 * Drives the app from its launcher screen to the first screen after it, then records what that
 * screen shows. run first writes a saved login when a token is given, then builds the launcher and
 * waits for the screen it starts. start builds any activity from the class named in its intent,
 * and texts walks the view tree for the text on screen. Finally the decor view is drawn into a
 * bitmap and written out as a PNG.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.ralvenix.utils.AppUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.HomeEndpoints
import java.io.File

/**
 * The README's run command (not a test: surefire runs it only when named, `-Dtest=RunApp`). Starts
 * the backend stand-in, then the app as Android does: Robolectric has created MyApplication from the
 * manifest; the manifest's launcher starts; when it opens the next screen, that screen is started
 * and shown, its name and visible text printed and a screenshot saved (`ralvenix.screenshot`,
 * default target/screen.png). `-Dralvenix.token=student-token-1` starts as that seeded user, logged
 * in as the code screen leaves a login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {

    @Test
    fun run() {
        val server = TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // An unset or empty property leaves the app logged out, and an unknown token stops the run
        // at once.
        System.getProperty("ralvenix.token")?.takeIf { it.isNotEmpty() }?.let { token ->
            val user = server.state.userByToken(token) ?: error("no seeded user has the token $token")
            // Four preferences make up the saved login: the user answer as JSON, the id, the token
            // and the role.
            AppUtils.savePreference(app, "user_response", Gson().toJson(HomeEndpoints.userRes(server, user)))
            AppUtils.savePreference(app, "userId", user.id)
            AppUtils.savePreference(app, "token", token)
            AppUtils.savePreference(app, "role", user.role)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // not made visible: its splash screen stays on until it finishes (keep-on-screen condition),
        // which under native graphics would redraw without end
        val next = start(launch, visible = false).let { launcher ->
            var next: Intent? = null
            // Polls the launcher's queue of started intents and keeps the first one in next. It
            // gives up after 30 seconds and fails, naming the launcher.
            check(idleMainUntil(30_000) { shadowOf(launcher).nextStartedActivity?.also { next = it } != null }) {
                "${launcher.javaClass.simpleName} opened no screen"
            }
            next!!
        }
        val screen = start(next)
        // The condition never holds, so the main looper runs for the full three seconds before
        // anything is read.
        idleMainUntil(3_000) { false } // its first server answers
        val root = screen.window.decorView
        println("Screen after the splash: ${screen.javaClass.name}")
        println("Visible text:")
        texts(root).forEach { println("  $it") }

        // The bitmap takes the decor view's laid-out size, which the config qualifiers set (360 by
        // 640 dp at xhdpi).
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("ralvenix.screenshot") ?: "target/screen.png").absoluteFile
        // Creating the parent folders lets the file be written even when the output folder does
        // not exist yet.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent, visible: Boolean = true): Activity {
        // The class is found by the name in the intent's component, so whatever screen the
        // launcher picks can be built. An intent without a component fails here.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        // setup also makes the window visible. The other path stops at resume, so the window is
        // never shown and never drawn.
        return if (visible) controller.setup().get() else controller.create().start().resume().get()
    }

    private fun texts(view: View): List<String> = when {
        // A view that is not shown, or lies wholly off-screen, is dropped along with everything
        // under it.
        !view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect()) -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Only TextViews with non-blank text add a line; buttons and edit fields count because
        // they extend TextView.
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
