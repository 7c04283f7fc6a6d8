/*
 * Renders one poster cell of a lazy grid from a movie list: it looks up the movie for the grid
 * index, marks it selected when that index equals the shared selected index, and wires a click
 * that reports the choice through handleMovieSelection.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory

internal class IndexedItemContent(
    private val items: List<Movie>,
    private val category: MovieCategory,
    private val selectedIndex: MutableState<Int>,
    private val selectedMovieForDetails: MutableState<Movie?>,
    private val showMovieDetails: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val movie = items[index]
        // Reading the state here during composition makes each cell recompose when the selection
        // moves, so the highlight follows it.
        val isSelected = selectedIndex.value == index
        // Keyed on category and index, the click lambda is kept across recompositions and rebuilt
        // only when the cell shows a different position or category.
        val onClick = remember(category, index) {
            {
                handleMovieSelection(
                    category = category,
                    selectedIndex = selectedIndex,
                    selectedMovieForDetails = selectedMovieForDetails,
                    showMovieDetails = showMovieDetails,
                    index = index
                )
            }
        }
        MoviePosterCard(
            movie = movie,
            isSelected = isSelected,
            onClick = onClick
        )
    }
}
