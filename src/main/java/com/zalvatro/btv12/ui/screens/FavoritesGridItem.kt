/*
 * Renders one favorites-grid cell as a poster card, treating the item at the index as a Movie or a
 * Series according to the current tab. The three MutableState fields are shared with the caller:
 * highlighting reads them, and a click sets the index and grid focus before calling the selection
 * callback.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.Series

class FavoritesGridItem(
    private val items: List<Any>,
    private val onMovieSelected: (Movie) -> Unit,
    private val onSeriesSelected: (Series) -> Unit,
    private val currentTab: MutableState<FavoritesTab>,
    private val selectedIndex: MutableState<Int>,
    private val currentFocusArea: MutableState<FavoritesFocusArea>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, and items must hold Movie entries on MOVIES and Series
        // otherwise, or the casts below throw.
        val item = items[index]
        if (currentTab.value == FavoritesTab.MOVIES) {
            val movie = item as Movie
            // With index 3, the card is highlighted only when selectedIndex is 3 and focus is
            // GRID; focus elsewhere clears the highlight but keeps the index.
            val isSelected = selectedIndex.value == index && currentFocusArea.value == FavoritesFocusArea.GRID
            // The keys rebuild the lambda when the callback, index or item changes.
            val onClick = remember(onMovieSelected, index, movie) {
                {
                    selectedIndex.value = index
                    currentFocusArea.value = FavoritesFocusArea.GRID
                    onMovieSelected(movie)
                }
            }
            FavoritePosterCard(
                movie.poster,
                movie.titulo_latino,
                isSelected,
                onClick
            )
        } else {
            val series = item as Series
            val isSelected = selectedIndex.value == index && currentFocusArea.value == FavoritesFocusArea.GRID
            val onClick = remember(onSeriesSelected, index, series) {
                {
                    selectedIndex.value = index
                    currentFocusArea.value = FavoritesFocusArea.GRID
                    onSeriesSelected(series)
                }
            }
            FavoritePosterCard(
                series.poster,
                series.titulo_latino,
                isSelected,
                onClick
            )
        }
    }
}
