/*
 * Starts a newly seeded BackendServer and points ApiEndpoints.serverUrl at it, which must happen
 * before a screen sends a request. logIn and saveUser then fill the app's preferences. The other
 * helpers lay views out at fixed pixel sizes, drive the paused main looper by hand, and reach the
 * server over HTTP from outside the app.
 */
package com.ralvenix

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/** The backend stand-in, started once on a free loopback port, with the app pointed at it. */
object TestBackend {
    private var running: BackendServer? = null

    /** A freshly seeded server for each test class that asks. */
    fun start(): BackendServer {
        // Stops the previous server first, so only one runs at a time.
        running?.stop()
        val server = BackendServer().start()
        running = server
        ApiEndpoints.serverUrl = server.url
        // what facebook-core's init provider does on a device: Robolectric does not run it
        @Suppress("DEPRECATION")
        com.facebook.FacebookSdk.sdkInitialize(org.robolectric.RuntimeEnvironment.getApplication())
        return server
    }
}

/** Logs in as the seeded user with this token, as the login screen saves it. */
fun logIn(context: Context, token: String) {
    AppUtils.savePreference(context, "token", token)
}

/** Saves the user the login would (Dana, id 1): with an e-mail unless [email] is null, an active package if [subscribed]. */
fun saveUser(subscribed: Boolean = false, email: String? = "dana@example.com") {
    val mail = if (email == null) "" else "\"email\":\"$email\","
    AppUtils.savePreference(RuntimeEnvironment.getApplication(), "user_response",
        """{"token":"student-token-1","is_active_subscription":$subscribed,"has_auto_schedule":false,"plan_type":"monthly_2",
           "user":{"id":1,$mail"firstname":"Dana","lastname":"Levi","userDetails":{"country_code":"+972","age_group":"adult"}}}""")
}

/** Lays the view out on a 1080 x 4000 screen, as a frame would (list rows, pager pages); the view. */
fun <V : View> V.layOut(): V {
    // EXACTLY forces this size whatever the layout params ask. The layout call then places the
    // children, which a RecyclerView needs before it creates rows.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return this
}

/** The scroll view on a 1080 x 1800 screen, its content taller, scrolled to its bottom with the scroll observers run. */
fun scrolledToBottom(view: ViewGroup) {
    // Needs a child: a 5000 pixel child in the 1800 pixel viewport leaves 3200 pixels to scroll.
    view.getChildAt(0).minimumHeight = 5000
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1800)
    scrollToEnd(view)
}

/** Runs the paused main looper until [done] or the timeout; true if done. */
fun idleMainUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
    // Real time, since idle() does not move the paused looper's clock.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        // Runs only tasks already due; a task posted with a delay stays queued, so waiting on it
        // times out.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return true
}

/** Taps the button at the start of the screen's toolbar; true if the drawer then slides open (its frames run here by hand). */
fun opensDrawer(activity: BaseActivity<*>): Boolean {
    val toolbar = activity.toolbarBinding().toolbar
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
    val drawer = activity.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
    // Fifty 20 ms steps make one second of looper time, and computeScroll after each step
    // continues the drawer's settling slide.
    repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        drawer.computeScroll()
    }
    return activity.dismissible()!!.isShowing()
}

/** A JSON POST to the server as the user with [token], as another device would send it; its HTTP code. */
fun BackendServer.post(path: String, token: String, body: String): Int {
    val connection = java.net.URL(url + path).openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(body.toByteArray()) }
    // A 4xx code comes back as its number, not as an exception, so callers can assert on it.
    return connection.responseCode
}

/** A GET from the server as the user with [token], as another device would send it; the body. */
fun BackendServer.get(path: String, token: String): String {
    val connection = java.net.URL(url + path).openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection
    connection.setRequestProperty("Authorization", "Bearer $token")
    // Unlike post, this throws on an error status: HttpURLConnection's inputStream raises an
    // IOException for codes from 400 up.
    return connection.inputStream.bufferedReader().readText()
}
