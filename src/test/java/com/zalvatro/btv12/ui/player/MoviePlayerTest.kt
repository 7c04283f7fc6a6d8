/*
 * Robolectric tests for movie playback. Play on MovieDetailsScreen opens the player on the movie's
 * only video URL. D-pad keys then move over the control row to zoom, to the audio and subtitle
 * panel and to seeking. Back closes the panel first, then the player, releasing the ExoPlayer, and
 * only then the details. When the player is left, the position goes to the progress callback if
 * one is given, and otherwise it is saved in WatchProgressManager. The press helper draws the
 * window after every key so that changes inside the panel are laid out before they are asserted.
 */
package com.zalvatro.btv12.ui.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.zalvatro.btv12.MainActivity
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieVideo
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.idle
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.ui.screens.MovieDetailsScreen
import com.zalvatro.btv12.ui.screens.MoviePlayerScreen
import com.zalvatro.btv12.utils.WatchProgressManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoviePlayerTest {
    /**
     * Points at the local stub port; the movie's single MovieVideo carries this URL.
     */
    private val url = "http://127.0.0.1:8089/media/prueba.mp4"
    private val movie = Movie(
        "p1", "Película de Prueba", "2024", "", "", "112", "", "", "", "", "", 0,
        "2024-03-15 18:30:00", "", listOf(MovieVideo("mp4", url))
    )

    /**
     * Walks the view tree depth first and returns the first PlayerView, or null when there is
     * none.
     */
    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayerView(group.getChildAt(it)) } }

    /**
     * The double-bang fails the test when no player is on screen.
     */
    private fun playerView(activity: MainActivity) = findPlayerView(activity.window.decorView)!!

    // Robolectric draws no frames, so changes inside fixed-size boxes (the panel's lists) are laid out by a draw.
    private fun press(activity: MainActivity, vararg keys: Int) = keys.forEach {
        pressKey(activity, it)
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun playsTheMovieUrlAndTheDpadDrivesControlsPanelAndBack() {
        val activity = launchWith { MovieDetailsScreen(movie, onBackClick = {}) }
        clickText(activity, "Reproducir")
        val player = playerView(activity).player as ExoPlayer
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Either state passes, so this only proves that the player was given the item and
        // prepared, whether or not loading worked.
        assertTrue(player.playbackState != Player.STATE_IDLE || player.playerError != null)
        assertTrue(hasText(activity, "Película de Prueba") && hasText(activity, "Pausa"))

        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER) // ZOOM
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(activity).resizeMode)
        // AUDIO is two steps left of ZOOM.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER) // AUDIO
        assertTrue(hasText(activity, "Audio y Subtítulos"))
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT) // Subtítulos tab
        assertTrue(hasText(activity, "Desactivado"))
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER) // turns subtitles off and closes the panel
        // Turning subtitles off disables the whole text track type on the player.
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        assertFalse(hasText(activity, "Audio y Subtítulos"))

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK) // panel again, Back closes it
        // Neither the panel nor the details text is showing, so the player is still up after the
        // panel closed.
        assertFalse(hasText(activity, "Audio y Subtítulos") || hasText(activity, "Reproducir"))
        pressKey(activity, KeyEvent.KEYCODE_BACK) // closes the player: the details screen is back
        // Closing the player must release the ExoPlayer as well as restore the details.
        assertTrue(hasText(activity, "Reproducir") && player.isReleased)
    }

    @Test
    fun onATouchScreenBackAfterThePlayerLeavesTheDetails() {
        var left = false
        val activity = launchWith(touch = true) { MovieDetailsScreen(movie, onBackClick = { left = true }) }
        clickText(activity, "Reproducir")
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        // On touch, the first Back closes only the player; the details stay and onBackClick has
        // not run.
        assertTrue(hasText(activity, "Reproducir") && !left)
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        // The second Back reaches onBackClick without finishing the activity.
        assertTrue(left && !activity.isFinishing)
    }

    @Test
    fun leavingKeepsThePosition() {
        val events = mutableListOf<String>()
        // Both callbacks append to one list, so the assertion checks their order as well as the
        // values.
        val activity = launchWith { MoviePlayerScreen(movie, { events += "dismiss" }, { pos, _ -> events += "progress $pos" }) }
        // Two Rights reach the control whose Enter moves the position to 10000, as the first
        // assertion shows, and Back then leaves.
        val forwardAndBack = intArrayOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK)
        press(activity, *forwardAndBack)
        assertEquals(listOf("progress 10000", "dismiss"), events) // an episode: reported before the caller's state is cleared

        // Without a progress callback, the screen stores the position itself, so the movie shows
        // up in the continue list under its cve.
        activity.setContent { MoviePlayerScreen(movie, onDismiss = {}) }
        idle(activity)
        press(activity, *forwardAndBack)
        assertEquals(listOf("p1"), WatchProgressManager.getContinueWatchingMovies(activity).map { it.cve })
    }
}
