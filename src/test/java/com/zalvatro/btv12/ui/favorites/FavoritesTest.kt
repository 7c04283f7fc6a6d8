/*
 * UI tests for movie details, the favourites screen and saved progress. Each test renders one
 * screen inside MainActivity with launchWith, drives it with clicks and remote keys, and checks
 * the texts shown and the callbacks fired. Data is seeded straight through FavoritesManager and
 * WatchProgressManager, which store it in SharedPreferences, so the screens find it when they
 * start.
 */
package com.zalvatro.btv12.ui.favorites

import android.view.KeyEvent
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieVideo
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.data.model.SeriesCategory
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.ui.screens.FavoritesScreen
import com.zalvatro.btv12.ui.screens.MovieDetailsScreen
import com.zalvatro.btv12.ui.screens.SeriesCategoryGridScreen
import com.zalvatro.btv12.utils.FavoritesManager
import com.zalvatro.btv12.utils.SeriesProgress
import com.zalvatro.btv12.utils.WatchProgressManager
import com.zalvatro.btv12.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * The duration "112" and the date "2024-03-15 18:30:00" should appear as "1h 52min", "15/03"
     * and "06:30 PM", which the first test checks.
     */
    private fun movie(cve: String) = Movie(
        cve, "Película $cve", "2024", "poster.jpg", "fondo.jpg", "112", "México", "Director", "B",
        "Reparto", "", 0, "2024-03-15 18:30:00", "Sinopsis", listOf(MovieVideo("mp4", "media/$cve.mp4"))
    )
    private val movie = movie("m1")
    private val series = Series("s1", "Serie Uno", "2023", "p.jpg", "f.jpg", "México", "Director", "B", "Reparto", "2024-03-15 18:30:00")

    @Test
    fun detailsShowDurationAndDateAndToggleFavourite() {
        val details = launchWith { MovieDetailsScreen(movie, onBackClick = {}) }
        waitUntil(details) { hasText(details, "Agregar a Fav") && hasText(details, "1h 52min") && hasText(details, "15/03") && hasText(details, "06:30 PM") }
        // Reads the rating text before any key press, so the later check can compare it against
        // what is shown after moving focus.
        val rating = texts(details).single { it.startsWith("★ ") }
        clickText(details, "Agregar a Fav")
        // Adding a favourite must show this toast.
        assertEquals("Guardada en Favoritos", ShadowToast.getTextOfLatestToast())
        waitUntil(details) { hasText(details, "En Favoritos") }
        clickText(details, "En Favoritos")
        waitUntil(details) { hasText(details, "Agregar a Fav") }
        // Four presses to the right move focus and recompose the screen before the rating is read
        // again.
        repeat(4) { pressKey(details, KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(rating, texts(details).single { it.startsWith("★ ") }) // the same on every frame
        val favourites = launchWith { FavoritesScreen(onBackClick = {}) }
        // After the toggle back, the favourites screen must be empty, which shows the removal was
        // saved.
        waitUntil(favourites) { hasText(favourites, "No hay películas en Favoritos") }
    }

    @Test
    fun favouritesListBothTabsAndEnterOpensDetails() {
        // Seeded before launch, so the screen reads both lists on its first load.
        FavoritesManager.addMovieToFavorites(RuntimeEnvironment.getApplication(), movie)
        FavoritesManager.addSeriesToFavorites(RuntimeEnvironment.getApplication(), series)
        var openedMovie: Movie? = null
        var openedSeries: Series? = null
        val activity = launchWith {
            FavoritesScreen(onBackClick = {}, onMovieClick = { openedMovie = it }, onSeriesClick = { openedSeries = it })
        }
        waitUntil(activity) { hasText(activity, "Películas (1)") && hasText(activity, "Películas Guardadas") }
        // The test expects DOWN and then ENTER to open the only saved movie through onMovieClick.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(movie, openedMovie)
        clickText(activity, "Series (1)")
        waitUntil(activity) { hasText(activity, "Series Guardadas") }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(series, openedSeries)
    }

    @Test
    fun remoteSwitchesTabsAndMovesBothWaysInTheGrid() {
        FavoritesManager.addMovieToFavorites(RuntimeEnvironment.getApplication(), movie)
        FavoritesManager.addMovieToFavorites(RuntimeEnvironment.getApplication(), movie("m2"))
        FavoritesManager.addSeriesToFavorites(RuntimeEnvironment.getApplication(), series)
        var openedMovie: Movie? = null
        val activity = launchWith { FavoritesScreen(onBackClick = {}, onMovieClick = { openedMovie = it }) }
        waitUntil(activity) { hasText(activity, "Películas (2)") && hasText(activity, "Películas Guardadas") }
        // On the tabs, RIGHT must switch to the series tab and LEFT must switch back.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil(activity) { hasText(activity, "Series Guardadas") }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        waitUntil(activity) { hasText(activity, "Películas Guardadas") }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Inside the grid, RIGHT and LEFT move the "n / total" counter. ENTER after returning to
        // the first item opens m1, which was added first and so comes first.
        assertTrue(hasText(activity, "2 / 2"))
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(hasText(activity, "1 / 2"))
        pressKey(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(movie, openedMovie)
    }

    @Test
    fun favouritesAndProgressSurviveActivityRestart() {
        val first = launchWith { FavoritesScreen(onBackClick = {}) }
        FavoritesManager.addMovieToFavorites(first, movie)
        WatchProgressManager.saveSeriesWatchProgress(first, series, 2, 5, 450_000, 1_800_000)
        WatchProgressManager.saveMovieProgress(first, movie, 1_000, 6_720_000)
        // This is the order the third save changes.
        WatchProgressManager.saveMovieProgress(first, movie("m2"), 1_000, 6_720_000)
        // Saving m1 again moves it in front, so the list runs [m1, m2].
        WatchProgressManager.saveMovieProgress(first, movie, 2_000, 6_720_000)
        // The first activity ends before launchWith starts a new one. The favourites and the
        // progress must come back from preferences.
        first.finish()
        val second = launchWith { FavoritesScreen(onBackClick = {}) }
        waitUntil(second) { hasText(second, "Películas (1)") }
        assertEquals(listOf(movie, movie("m2")), WatchProgressManager.getContinueWatchingMovies(second))
        assertEquals(listOf(SeriesProgress(2, 5, 450_000, 1_800_000) to series),
            WatchProgressManager.getContinueWatchingSeriesWithEpisodes(second))
    }

    @Test
    fun seriesHeaderShowsSpanishDateAndProgress() {
        WatchProgressManager.saveSeriesWatchProgress(RuntimeEnvironment.getApplication(), series, 2, 5, 450_000, 1_800_000)
        val activity = launchWith { SeriesCategoryGridScreen(SeriesCategory("c1", "Drama", listOf(series)), onBackClick = {}) }
        // Season 2 and episode 5 appear as T2E5, and 450_000 of 1_800_000 appears as 25%. The
        // series date "2024-03-15" appears in Spanish.
        waitUntil(activity) { hasText(activity, "15 de marzo de 2024") && hasText(activity, "Progreso: T2E5 (25%)") }
    }
}
