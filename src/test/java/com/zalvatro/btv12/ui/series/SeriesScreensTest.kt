/*
 * Robolectric tests for the series section against the stub catalogue. They cover the menu
 * entries, the grid counters, search on the on-screen keys, the continue list built from saved
 * progress, and the letter and year buckets. They also walk a series' details: favourites,
 * seasons, episodes, playback and resuming at the saved episode. open and back always wait for an
 * expected text, so each step waits for the next screen before moving on. The casa fixture stands
 * for the first Drama series of the stub.
 */
package com.zalvatro.btv12.ui.series

import android.view.KeyEvent
import com.zalvatro.btv12.MainActivity
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.ui.screens.SeriesScreen
import com.zalvatro.btv12.utils.FavoritesManager
import com.zalvatro.btv12.utils.WatchProgressManager
import com.zalvatro.btv12.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeriesScreensTest {
    /**
     * Used to check the favourite flag and to save and look up progress, which is keyed by
     * titulo_latino.
     */
    private val casa = Series("s1", "La Casa del Puerto", "2022", "", "", "España", "Irene Caballero", "B15", "Marta Gil, Jorge Peña", "2024-03-10 20:00:00")

    /** The series section behind the licence gate, once the stub's categories are listed. */
    private fun start(touch: Boolean = false, onBack: () -> Unit = {}): MainActivity {
        val a = launchWith(touch) { SeriesScreen(onBackClick = onBack) }
        waitUntil(a) { hasText(a, "Comedia") }
        return a
    }

    /** A first click on a menu entry moves the cursor, a second one opens it. */
    private fun open(a: MainActivity, entry: String, shows: String) {
        clickText(a, entry)
        clickText(a, entry)
        waitUntil(a) { hasText(a, shows) }
    }

    private fun back(a: MainActivity, shows: String) {
        pressKey(a, KeyEvent.KEYCODE_BACK)
        waitUntil(a) { hasText(a, shows) }
    }

    @Test
    fun menuListsItsEntriesAndOpensEach() {
        // Episode 2 of season 1 at 1000 of 4000 is 25%, which the continue list shows as "T1E2
        // (25%)".
        WatchProgressManager.saveSeriesWatchProgress(RuntimeEnvironment.getApplication(), casa.copy(cve = "s2", titulo_latino = "Distrito Norte", anio = "2019"), 1, 2, 1000, 4000)
        val a = start()
        for (entry in listOf("Todas", "Buscar Serie", "Continuar Viendo", "A-Z", "Por Año", "Drama")) assertTrue(entry, hasText(a, entry))

        open(a, "Drama", "1 / 3")
        back(a, "Comedia")
        open(a, "Todas", "1 / 5") // five titles, "La Casa del Puerto" listed in both categories once
        back(a, "Comedia")
        open(a, "Buscar Serie", "1 / 5")
        // Typing on the on-screen keys narrows the grid as each letter is added.
        clickText(a, "D")
        clickText(a, "I")
        clickText(a, "S")
        waitUntil(a) { hasText(a, "1 / 1") } // only "Distrito Norte" holds "DIS"
        back(a, "Comedia")
        open(a, "Continuar Viendo", "Distrito Norte (2019)")
        assertTrue(hasText(a, "1 / 1") && hasText(a, "T1E2 (25%)"))
        back(a, "Comedia")
        open(a, "A-Z", "Series A-Z")
        pressKey(a, KeyEvent.KEYCODE_ENTER) // the first bucket, "0-9"
        waitUntil(a) { hasText(a, "4 Estaciones (2021)") }
        back(a, "Series A-Z")
        back(a, "Comedia")
        open(a, "Por Año", "Series Por Año")
        pressKey(a, KeyEvent.KEYCODE_ENTER) // the newest year, 2022
        waitUntil(a) { hasText(a, "La Casa del Puerto (2022)") && hasText(a, "1 / 1") }
    }

    @Test
    fun onATouchScreenBackFromTheLetterAndYearGridsGoesUpOneLevelAtATime() {
        var left = false
        val a = start(touch = true) { left = true }
        // The first row shown in each list is already selected, so one tap opens it.
        for ((entry, row) in listOf("A-Z" to "0-9", "Por Año" to "2022")) {
            open(a, entry, row)
            clickText(a, row) // the first row is selected: one tap opens it
            waitUntil(a) { hasText(a, "1 / ") }
            // Back from the grid returns to the bucket list, and a second Back returns to the
            // menu.
            back(a, row)
            back(a, "Comedia")
            // onBack must not run, and the activity must not finish, while a lower level is still
            // open.
            assertFalse(left || a.isFinishing)
        }
        pressKey(a, KeyEvent.KEYCODE_BACK)
        assertTrue(left)
    }

    @Test
    fun seriesShowsSeasonsEpisodesPlaysAndResumes() {
        val a = start()
        open(a, "Drama", "1 / 3")
        pressKey(a, KeyEvent.KEYCODE_ENTER) // details of the first series
        waitUntil(a) { hasText(a, "Temporada 2") }
        assertTrue(hasText(a, "Temporada 1") && hasText(a, "La Casa del Puerto (2022)"))
        // The button label changes and the favourite is stored for casa.
        clickText(a, "Agregar a Fav")
        assertTrue(hasText(a, "En Favoritos") && FavoritesManager.isSeriesFavorite(a, casa))

        // Season 2 holds two episodes.
        clickText(a, "Temporada 2")
        waitUntil(a) { hasText(a, "1 / 2") && hasText(a, "Episodio 2") }
        // Down moves to episode 2, and Enter plays it.
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(a, KeyEvent.KEYCODE_ENTER)
        waitUntil(a) { hasText(a, "La Casa del Puerto - Episodio 2") } // the player
        // Leaving the player returns to the episode list, still on 2 / 2, and stores season 2,
        // episode 2 as the current one.
        back(a, "2 / 2")
        val saved = WatchProgressManager.getSeriesProgress(a, casa.titulo_latino)!!
        assertEquals(2 to 2, saved.currentSeason to saved.currentEpisode)

        // Nothing loads here, so the player knows no duration; on a device it does.
        WatchProgressManager.saveSeriesWatchProgress(a, casa, 2, 2, 450_000, 1_800_000)
        back(a, "Temporada 2")
        // Back from the seasons returns to the Drama grid, where the progress line is shown.
        back(a, "1 / 3")
        assertTrue(hasText(a, "Progreso: T2E2 (25%)"))
        pressKey(a, KeyEvent.KEYCODE_ENTER)
        waitUntil(a) { hasText(a, "Temporada 2") }
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN) // from the favourites button to the seasons
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(a, KeyEvent.KEYCODE_ENTER)
        waitUntil(a) { hasText(a, "2 / 2") } // season 2 opens again at the episode watched
    }
}
