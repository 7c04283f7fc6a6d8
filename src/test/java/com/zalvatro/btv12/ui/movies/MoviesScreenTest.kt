/*
 * Robolectric tests for the movies section, loaded from the stub catalogue. The menu lists the
 * fixed options first and then the categories. Grids report the focused position as "n / total",
 * which the tests wait on after each key. menu waits until the last category is shown before any
 * key is sent. open presses Down menuIndex times and then Enter, so an index counts the fixed
 * options first and then the categories.
 */
package com.zalvatro.btv12.ui.movies

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalvatro.btv12.MainActivity
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.ui.screens.AlphabeticalMoviesScreen
import com.zalvatro.btv12.ui.screens.MoviesScreen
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
class MoviesScreenTest {
    /**
     * The fixed entries in screen order; open uses their positions 0 to 4, and the categories
     * follow from 5.
     */
    private val options = listOf("Todas", "Buscar Película", "Continuar Viendo", "A-Z", "Por Año")

    private fun menu(touch: Boolean = false, onBack: () -> Unit = {}): MainActivity {
        val activity = launchWith(touch) { MoviesScreen(onBack = onBack) }
        // The last category appearing means the whole menu has loaded.
        waitUntil(activity) { hasText(activity, "Drama y Comedia") }
        return activity
    }

    private fun keys(activity: MainActivity, vararg codes: Int) = codes.forEach { pressKey(activity, it) }

    private fun open(activity: MainActivity, menuIndex: Int) {
        repeat(menuIndex) { pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test
    fun menuListsFixedOptionsThenCategoriesAndEnterOpensTheCategoryGrid() {
        val activity = menu()
        val shown = texts(activity)
        val order = options + listOf("Estrenos", "Acción", "Drama y Comedia")
        // Filtering the shown texts to the known labels checks their order while ignoring any
        // other text on screen.
        assertEquals(order, shown.filter { it in order })
        // Index 6: five fixed options, then Estrenos at 5 and Acción at 6, a grid of three titles.
        open(activity, 6)
        waitUntil(activity) { hasText(activity, "1 / 3") && hasText(activity, "Zona de Riesgo") }
        assertFalse(hasText(activity, "El Último Faro"))
    }

    @Test
    fun allMoviesGridMovesOverFiveColumnsOpensDetailsAndBackGoesOneLevelAtATime() {
        var left = false
        val activity = menu { left = true }
        open(activity, 0)
        waitUntil(activity) { hasText(activity, "1 / 8") }
        // A title in more than one category appears only once in the "Todas" grid.
        assertEquals(1, texts(activity).count { it == "Código Rojo" })
        // Five columns: five Rights from item 1 reach item 6, the first cell of the next row; five
        // Lefts go back to 1, and a single Down jumps one row, from 1 to 6 again.
        keys(activity, *IntArray(5) { KeyEvent.KEYCODE_DPAD_RIGHT })
        waitUntil(activity) { hasText(activity, "6 / 8") }
        keys(activity, *IntArray(5) { KeyEvent.KEYCODE_DPAD_LEFT })
        waitUntil(activity) { hasText(activity, "1 / 8") }
        keys(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil(activity) { hasText(activity, "6 / 8") }
        keys(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil(activity) { hasText(activity, "1985: El Regreso (1985)") }
        // Quality, running time, date, time, synopsis and cast from the stub must all appear on
        // the details screen.
        for (s in listOf("HD", "1h 45min", "20/11", "09:00 PM", "Un viaje en el tiempo", "Robert Hale")) {
            assertTrue(s, hasText(activity, s))
        }
        // Each Back goes up exactly one level, details then grid then menu, and onBack runs only
        // on the third.
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitUntil(activity) { hasText(activity, "6 / 8") }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitUntil(activity) { hasText(activity, "Drama y Comedia") }
        assertFalse(left)
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(left)
    }

    @Test
    fun searchNarrowsAsYouTypeOnTheOnScreenKeyboard() {
        val activity = menu()
        open(activity, 1)
        waitUntil(activity) { hasText(activity, "1 / 8") }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // the keyboard starts on "C"
        waitUntil(activity) { hasText(activity, "1 / 3") }
    }

    @Test
    fun alphabeticalAndYearListsOpenTheirGrids() {
        val activity = menu()
        // Index 3 is A-Z; its first bucket is "0-9".
        open(activity, 3)
        waitUntil(activity) { hasText(activity, "0-9") }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil(activity) { hasText(activity, "Letra 0-9") && hasText(activity, "1985: El Regreso") }
        // Two Backs: the letter grid returns to the bucket list, then the bucket list returns to
        // the menu.
        keys(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
        waitUntil(activity) { hasText(activity, "Drama y Comedia") }
        clickText(activity, "Por Año") // a tap selects the entry, a tap on the selected entry opens it
        clickText(activity, "Por Año")
        waitUntil(activity) { hasText(activity, "2019") }
        clickText(activity, "2019")
        clickText(activity, "2019")
        waitUntil(activity) { hasText(activity, "Año 2019") && hasText(activity, "Zona de Riesgo") }
    }

    @Test
    fun titlesOpeningWithAnAccentSpaceOrPunctuationKeepTheirLetter() {
        // Every field is blank or fixed except the title, which fills the first two fields.
        fun movie(title: String) = Movie(title, title, "2020", "", "", "90", "", "", "", "", "", 0, "2024-01-08 14:45:00", "", emptyList())
        val titles = listOf("Ámbar", " Zeta", "¿Quién?", "(500) Días")
        val activity = launchWith { AlphabeticalMoviesScreen(listOf(MovieCategory("c1", "Todas", titles.map { movie(it) })), onBackClick = {}) }
        // Leading marks are skipped when bucketing: "Ámbar" goes under A, " Zeta" under Z,
        // "¿Quién?" under Q, and "(500) Días" under 0-9.
        waitUntil(activity) { listOf("0-9", "A", "Q", "Z").all { it in texts(activity) } }
    }

    @Test
    fun onATouchScreenBackFromTheLetterAndYearGridsGoesUpOneLevelAtATime() {
        var left = false
        val activity = menu(touch = true) { left = true }
        // The same walk runs for both lists; the row is the first entry each list shows.
        for ((entry, row) in listOf("A-Z" to "0-9", "Por Año" to "2023")) {
            clickText(activity, entry)
            clickText(activity, entry)
            waitUntil(activity) { hasText(activity, row) }
            clickText(activity, row) // the first row is selected: one tap opens it
            // Any grid counter is enough to show the grid opened.
            waitUntil(activity) { hasText(activity, "1 / ") }
            keys(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
            waitUntil(activity) { hasText(activity, "Drama y Comedia") }
            // After two Backs the test must still be in the menu, with onBack not called and the
            // activity alive.
            assertFalse(left || activity.isFinishing)
        }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(left)
    }

    @Test
    fun continueWatchingListsTheMoviesWithSavedProgress() {
        val movie = Movie(
            "m4", "Zona de Riesgo", "2019", "", "", "124", "", "", "", "", "", 0, "2024-01-08 14:45:00", "", emptyList()
        )
        // Progress is saved before launch, at 60_000 of 600_000, so the list reads it when it
        // first loads.
        WatchProgressManager.saveMovieProgress(RuntimeEnvironment.getApplication(), movie, 60_000, 600_000)
        val activity = menu()
        // Index 2 is "Continuar Viendo"; only the saved movie is listed.
        open(activity, 2)
        waitUntil(activity) { hasText(activity, "1 / 1") && hasText(activity, "Zona de Riesgo") }
    }

    @Test
    fun directSectionShowsItsOwnList() {
        val activity = launchWith {
            // The first screen's onBack flips this state, so Back swaps in a screen built with the
            // direct API path.
            var direct by remember { mutableStateOf(false) }
            if (direct) MoviesScreen("movies.php?lista=infantil", onBack = {}) else MoviesScreen(onBack = { direct = true })
        }
        waitUntil(activity) { hasText(activity, "Estrenos") }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        // The direct list shows its own categories and none from the main catalogue.
        waitUntil(activity) { hasText(activity, "Animadas") && hasText(activity, "Familiares") }
        assertFalse(hasText(activity, "Estrenos"))
    }
}
