/*
 * Tests the podcast screen with Robolectric's media player shadow replaced by
 * SpeedKeepingMediaPlayer, so the speed the screen sets can be read back. Each test sets a media
 * info provider that gives every source a 60-second duration and a preparation delay, then taps
 * list rows and player controls. The adapter item state reads 2 while an episode is preparing, 1
 * once it plays and 0 when it is paused or its stream failed. The tests cover play, pause, seek,
 * speed and stepping between episodes, the loading state, release on leaving, retry after a stream
 * error and the Spotify links.
 */
package com.ralvenix

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import server.BackendServer
import java.time.Duration

/** Robolectric's player with the playback speed kept (its own drops it). */
@Implements(MediaPlayer::class)
class SpeedKeepingMediaPlayer : ShadowMediaPlayer() {
    /**
     * Starts at normal speed; the getter returns exactly the object the setter last stored.
     */
    private var params: PlaybackParams = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeedKeepingMediaPlayer::class])
class PodcastActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    @Test
    fun anEpisodePlaysPausesSeeksAndStepsOn() {
        // A 60-second duration with no preparation delay, so playback starts as soon as the looper
        // runs.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0) }
        Robolectric.buildActivity(PodcastActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val player = shadowOf(activity.player)
            // The backend's podcast feed gives 40 episodes.
            assertEquals(40, activity.mAdapter.itemCount)

            activity.binding.rvPodcasts.row(0).performClick()
            assertTrue(idleMainUntil { player.state == State.STARTED })
            assertEquals(1, activity.mAdapter.getItem(0).state)
            assertEquals("Being a Local", activity.binding.tvTitle.text.toString())
            // 60,000 ms shown as minutes and seconds.
            assertEquals("01:00", activity.binding.tvEnd.text.toString())
            assertEquals(server.url + "api/podcasts/TOURIST.m4a", player.sourceUri.toString())

            activity.binding.btnPlay.performClick()
            assertEquals(State.PAUSED, player.state)
            assertEquals(0, activity.mAdapter.getItem(0).state)
            // Forward adds 3,000 ms to the current position, both as the player's pending seek and
            // as the slider value.
            val at = activity.player.currentPosition
            activity.binding.btnForward.performClick()
            assertEquals(at + 3_000, player.pendingSeek)
            assertEquals(at + 3_000f, activity.binding.slider.value)
            activity.binding.btnRewind.performClick()
            // Rewinding from at + 3,000 lands on 0.
            assertEquals(0, player.pendingSeek)
            activity.binding.tvSpeed.performClick()
            // One tap moves the speed from 1x to 1.25x.
            assertEquals("1.25x", activity.binding.tvSpeed.text.toString())

            activity.binding.btnNext.performClick()
            assertTrue(idleMainUntil { player.state == State.STARTED })
            assertEquals(server.url + "api/podcasts/SHOPPING.m4a", player.sourceUri.toString())
            // The speed chosen on one episode carries over to the next one; the shadow keeps the
            // params so this can be read.
            assertEquals(1.25f, activity.player.playbackParams.speed)
            activity.binding.btnPrevious.performClick()
            assertTrue(idleMainUntil { player.state == State.STARTED && activity.currentIndex == 0 })
            // At the first episode there is no previous one: nothing changes.
            activity.binding.btnPrevious.performClick()
            assertEquals(0, activity.currentIndex)
            assertEquals(State.STARTED, player.state)
        }
    }

    @Test
    fun anotherEpisodeStaysLoadingUntilItPlays() {
        // A 500 ms preparation delay: after 600 ms the first episode plays, 200 ms after tapping
        // the second it is still loading (2) while the first shows 0, and 200 + 400 = 600 ms
        // passes the delay, so it plays (1).
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 500) }
        Robolectric.buildActivity(PodcastActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.rvPodcasts.row(0).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(State.STARTED, shadowOf(activity.player).state)

            activity.binding.rvPodcasts.row(1).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals(0, activity.mAdapter.getItem(0).state)
            assertEquals(2, activity.mAdapter.getItem(1).state)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            assertEquals(1, activity.mAdapter.getItem(1).state)
        }
    }

    @Test
    fun leavingWhilePlayingLeavesNoTickOnTheReleasedPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0) }
        val controller = Robolectric.buildActivity(PodcastActivity::class.java).setup()
        val player = shadowOf(controller.get().player)
        // as on a device, a released player throws when queried
        player.invalidStateBehavior = InvalidStateBehavior.EMULATE
        controller.get().binding.rvPodcasts.row(0).performClick()
        assertTrue(idleMainUntil { player.state == State.STARTED })

        // Leaving releases the player (END). Idling 200 ms runs anything still queued, and under
        // EMULATE a tick that queried the released player would throw.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(State.END, player.state)
    }

    @Test
    fun aStreamThatFailsIsStreamedAgainOnTheNextTap() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0) }
        Robolectric.buildActivity(PodcastActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val player = shadowOf(activity.player)
            player.invalidStateBehavior = InvalidStateBehavior.EMULATE
            activity.binding.rvPodcasts.row(0).performClick()
            // Read before the looper runs, so preparation has not finished and the row shows
            // loading.
            assertEquals(2, activity.mAdapter.getItem(0).state)
            // the network is down: the player reports an error instead of preparing
            player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
            // The error puts the row back to idle.
            assertEquals(0, activity.mAdapter.getItem(0).state)

            // Tapping the same row again streams it anew instead of treating it as the episode
            // already loaded.
            activity.binding.rvPodcasts.row(0).performClick()
            assertEquals(2, activity.mAdapter.getItem(0).state)
            assertTrue(idleMainUntil { player.state == State.STARTED })
            assertEquals(1, activity.mAdapter.getItem(0).state)
        }
    }

    @Test
    fun theSpotifyLinksOpenTheEpisodeAndTheShow() {
        Robolectric.buildActivity(PodcastActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.rvPodcasts.row(1).findViewById<android.view.View>(R.id.ivSpotify).performClick()
            assertEquals("https://open.spotify.com/episode/exampleEpisode02", shadowOf(activity).nextStartedActivity.dataString)
            activity.binding.btnSpotify.performClick()
            // Each nextStartedActivity read consumes one intent, so this one sees the show link
            // opened after the episode link.
            assertEquals("https://open.spotify.com/show/exampleShow", shadowOf(activity).nextStartedActivity.dataString)
        }
    }
}
