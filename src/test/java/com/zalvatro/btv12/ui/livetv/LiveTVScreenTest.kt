/*
 * Tests the live TV screen for tipo 4 against the stub server: the channel list, the programme
 * texts, preview versus play, and back handling. The test finds the media3 Player by walking the
 * view tree to the PlayerView, and the URI of its current item tells which stream is playing.
 */
package com.zalvatro.btv12.ui.livetv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.zalvatro.btv12.MainActivity
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.ui.screens.LiveTVScreen
import com.zalvatro.btv12.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTVScreenTest {
    /**
     * Counts the calls to onBack.
     */
    private var backs = 0
    /**
     * The base address of the stub server's live streams.
     */
    private val live = "http://127.0.0.1:8089/media/live/"

    private fun open(): MainActivity = launchWith { LiveTVScreen(4, onBack = { backs++ }) }
        .also { a -> waitUntil(a) { hasText(a, "Canal 24 Noticias") } }

    private fun player(a: MainActivity): Player {
        // Depth-first search that returns the first PlayerView. The !! makes the test fail if
        // there is no view or no player.
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)!!.player!!
    }

    /**
     * A missing item gives the string "null", so comparisons fail until a stream is set.
     */
    private fun playing(a: MainActivity) = player(a).currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun showsTheTiposChannelsWithTheirProgrammes() {
        val a = open()
        assertTrue(hasText(a, "El Clima") && hasText(a, "08:00 - 10:00")) // EPG blocks
        assertTrue(hasText(a, "Película: Noche de Tormenta")) // current programme, no EPG
        // Channels of another tipo must not be listed.
        assertFalse(hasText(a, "Deportes Uno")) // tipo 6
    }

    @Test
    fun movingPreviewsAndChoosingPlays() {
        val a = open()
        waitUntil(a) { playing(a) == live + "401.ts" }
        // Moving down only updates the preview texts. The stream must stay 401 until CENTER is
        // pressed.
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(hasText(a, "Después: Película: Código Rojo")) // Cine Clásico TV previewed
        assertEquals(live + "401.ts", playing(a))
        pressKey(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // Also waits for the player to leave STATE_IDLE, so the new stream has really been
        // prepared.
        waitUntil(a) { playing(a) == live + "411.ts" && player(a).playbackState != Player.STATE_IDLE }
        // A click plays a channel directly, with no preview step first.
        clickText(a, "Música Latina")
        waitUntil(a) { playing(a) == live + "412.ts" }
    }

    @Test
    fun enterExpandsAndBackStepsOut() {
        val a = open()
        pressKey(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(hasText(a, "Música Latina")) // full screen: no channel list
        // The first BACK only leaves full screen and does not call onBack.
        pressKey(a, KeyEvent.KEYCODE_BACK)
        assertTrue(hasText(a, "Música Latina"))
        assertEquals(0, backs)
        // The second BACK reaches the screen's onBack, exactly once.
        pressKey(a, KeyEvent.KEYCODE_BACK)
        assertEquals(1, backs)
    }

    @Test
    fun unreachableStreamShowsReconnectingOrError() {
        val a = open()
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // The second channel's stream is not served, so any of the three status texts is enough to
        // pass.
        waitUntil(a) {
            playing(a) == "http://127.0.0.1:9/live/402.ts" &&
                listOf("Reconectando", "fuera de línea", "Error al reproducir").any { hasText(a, it) }
        }
    }
}
