/*
 * Keyboard and remote handler for a grid of one category's movies: key-down events move the shared
 * selected index within the category's contenido list or open details for the chosen movie, and
 * back keys call onBackClick. Handled keys return true so the event stops here; other keys and
 * every non-key-down event return false and are left to propagate.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory

internal class MovieCategoryKeyHandler(
    private val category: MovieCategory,
    private val onBackClick: () -> Unit,
    private val selectedIndex: MutableState<Int>,
    private val selectedMovieForDetails: MutableState<Movie?>,
    private val showMovieDetails: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                // Up and down move a whole row of five posters
                Key.DirectionDown, Key.S -> {
                    // Moves down only if the target exists: with 12 movies, index 3 goes to 8, but
                    // index 8 stays put since 13 is not below 12; the key is consumed either way.
                    if (selectedIndex.value + 5 < category.contenido.size) {
                        selectedIndex.value = selectedIndex.value + 5
                    }
                    true
                }

                Key.DirectionUp, Key.W -> {
                    if (selectedIndex.value - 5 >= 0) {
                        selectedIndex.value = selectedIndex.value - 5
                    }
                    true
                }

                Key.DirectionRight, Key.D -> {
                    // Left and right step through the flat list with no column check, so right
                    // from index 4, the end of the first row, lands on 5 at the start of the next.
                    if (selectedIndex.value < category.contenido.size - 1) {
                        selectedIndex.value = selectedIndex.value + 1
                    }
                    true
                }

                Key.DirectionLeft, Key.A -> {
                    if (selectedIndex.value > 0) {
                        selectedIndex.value = selectedIndex.value - 1
                    }
                    true
                }

                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    // The empty check keeps handleMovieSelection from being called with index 0 on
                    // a list with no movies.
                    if (category.contenido.isNotEmpty()) {
                        handleMovieSelection(
                            category = category,
                            selectedIndex = selectedIndex,
                            selectedMovieForDetails = selectedMovieForDetails,
                            showMovieDetails = showMovieDetails,
                            index = selectedIndex.value,
                            fromKeyboard = true
                        )
                    }
                    true
                }

                Key.Back, Key.Escape -> {
                    onBackClick()
                    true
                }

                else -> false
            }
        } else false
    }
}
