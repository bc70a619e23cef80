/*
 * Plays a video in FullScreenVideoActivity and checks how fullscreen works. The test stands in for
 * the platform and the player page: it reports the network as available, calls the JavaScript
 * bridge's ready methods, and invokes the WebChromeClient's custom-view callbacks. It then checks
 * the URLs the player loads, the fullscreen container and orientation, and that Back leaves
 * fullscreen first and only finishes on a second press.
 */
package com.ralvenix

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenVideoActivityTest {

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none; the player view wraps its WebView inside its own children.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun theVideoLoadsAndBackLeavesFullscreenFirst() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity::class.java)
            .putExtra("videoLink", "https://www.youtube.com/watch?v=pS1mPlE0001")
        Robolectric.buildActivity(FullScreenVideoActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            // The player waits for the network before it loads its page.
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)
            // Every registered network callback is told the active network is available, which
            // lets the player go on to load.
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
            // The condition never holds, so this only gives the player's queued main-thread work
            // time to run.
            idleMainUntil(200) { false }
            val webView = webViewIn(activity.binding.youtubePlayerView)!!
            val web = shadowOf(webView)
            // What the player page's script would report once the iframe API is up.
            val bridge = web.getJavascriptInterface("YouTubePlayerBridge")
            // The bridge's type isn't visible to the test, so its methods are called through
            // reflection; the iframe API ready signal comes before the player ready signal.
            bridge.javaClass.getMethod("sendYouTubeIFrameAPIReady").invoke(bridge)
            bridge.javaClass.getMethod("sendReady").invoke(bridge)
            assertTrue(idleMainUntil { web.lastLoadedUrl.orEmpty().startsWith("javascript:loadVideo") })
            // The video id from the videoLink extra is passed quoted to loadVideo.
            assertTrue(web.lastLoadedUrl.contains("'pS1mPlE0001'"))

            // The page asks for fullscreen: the player moves into the container, in landscape.
            web.webChromeClient.onShowCustomView(View(activity), object : WebChromeClient.CustomViewCallback {
                override fun onCustomViewHidden() {}
            })
            // The platform's fullscreen request makes the container visible and switches the
            // screen to landscape.
            assertEquals(View.VISIBLE, activity.binding.fullscreenContainer.visibility)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

            activity.onBackPressedDispatcher.onBackPressed()
            // While fullscreen is on, Back asks the page to leave fullscreen by JavaScript instead
            // of closing the screen.
            assertTrue(idleMainUntil { web.lastLoadedUrl.orEmpty().startsWith("javascript:toggleFullscreen") })
            assertFalse(activity.isFinishing)

            // Once the page hides its custom view, the player is back in place and the next Back
            // finishes the activity.
            web.webChromeClient.onHideCustomView()
            assertEquals(View.VISIBLE, activity.binding.youtubePlayerView.visibility)
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }
}
