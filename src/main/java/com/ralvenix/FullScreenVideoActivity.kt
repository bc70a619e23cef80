/*
 * Plays one video whose link arrives as an intent extra, switching between an inline player and a
 * landscape fullscreen container. onInit reads the link first, then setupPlayer registers the back
 * handler, ties the player view to the lifecycle and initializes it; when the player is ready it
 * loads the video ID taken from the link, starting at 0. The fullscreen listener sets inFullscreen
 * and swaps the views, and the back handler reads that flag to leave fullscreen before closing the
 * activity. onDestroy releases the player view.
 */
package com.ralvenix

import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.View
import androidx.activity.OnBackPressedCallback
import com.ralvenix.databinding.ActivityFullScreenVideo2Binding
import com.ralvenix.utils.AppUtils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions

class FullScreenVideoActivity : BaseActivity<ActivityFullScreenVideo2Binding>() {
    override val bindingInflater: (LayoutInflater) -> ActivityFullScreenVideo2Binding =
        ActivityFullScreenVideo2Binding::inflate

    /**
     * Stays empty unless readVideoLink finds a videoLink extra; readable from outside, set only
     * inside this class.
     */
    var videoLink = ""
        private set

    /**
     * Assigned only in onReady; as a lateinit property, reading it before that callback throws.
     */
    private lateinit var youTubePlayer: YouTubePlayer

    private var inFullscreen = false

    /**
     * Built with true, so it is enabled from the start and every back press goes through
     * handleOnBackPressed.
     */
    private val backPressedCallback = BackPressedHandler()

    /**
     * readVideoLink must run before setupPlayer so videoLink is filled when onReady extracts the
     * video ID from it.
     */
    override fun onInit() {
        readVideoLink()
        setupPlayer()
    }

    private fun setupPlayer() {
        onBackPressedDispatcher.addCallback(backPressedCallback)
        lifecycle.addObserver(binding.youtubePlayerView)
        // The video is loaded inside onReady because the YouTubePlayer object is only handed over
        // there; the 0f start time plays from the beginning.
        binding.youtubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                this@FullScreenVideoActivity.youTubePlayer = youTubePlayer
                youTubePlayer.loadVideo(
                    AppUtils.extractVideoId(videoLink), 0f
                )
            }
        }, true, IFramePlayerOptions.Builder().controls(1).fullscreen(1).build())

        binding.youtubePlayerView.addFullscreenListener(object :
            FullscreenListener {
            override fun onEnterFullscreen(
                fullscreenView: View,
                exitFullscreen: () -> Unit
            ) {
                // Entering fullscreen hides the inline player, moves the given view into the
                // container and forces landscape. onExitFullscreen() reverses each step and forces portrait.
                inFullscreen = true
                binding.youtubePlayerView.setVisibility(View.GONE)
                binding.fullscreenContainer.setVisibility(View.VISIBLE)
                binding.fullscreenContainer.addView(fullscreenView)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            override fun onExitFullscreen() {
                inFullscreen = false
                binding.youtubePlayerView.setVisibility(View.VISIBLE)
                binding.fullscreenContainer.setVisibility(View.GONE)
                binding.fullscreenContainer.removeAllViews()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        })
    }

    /**
     * When the extra is missing, videoLink keeps its empty default; any exception is printed and
     * the field keeps its previous value.
     */
    private fun readVideoLink() {
        try {
            if (intent.extras != null && intent.extras!!
                    .containsKey("videoLink")
            ) {
                videoLink = intent.getStringExtra("videoLink")!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Releasing the player view after super.onDestroy frees its resources; a failure there is
     * printed, not thrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            binding.youtubePlayerView.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * In fullscreen, back asks the player to toggle out of fullscreen; otherwise it closes the
     * activity through AppUtils.
     */
    private inner class BackPressedHandler : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (inFullscreen) youTubePlayer.toggleFullscreen()
            else {
                AppUtils.closeActivity(this@FullScreenVideoActivity)
            }
        }
    }
}
