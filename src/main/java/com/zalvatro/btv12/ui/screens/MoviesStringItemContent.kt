/*
 * Renders one fixed-option row at the top of the lazy list, where the row's position is itself the
 * selection index because these options come before the categories. It highlights the row when the
 * selection equals that position. Its click handler comes from moviesFixedOptionClick, which
 * receives the same shared flags and selection state as the category rows.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zalvatro.btv12.data.model.MovieCategory

class MoviesStringItemContent(
    private val items: List<String>,
    private val categories: State<List<MovieCategory>>,
    private val selectedIndex: MutableState<Int>,
    private val fixedOptions: List<String>,
    private val showAllMovies: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val showContinueViendo: MutableState<Boolean>,
    private val showAlphabetical: MutableState<Boolean>,
    private val showYears: MutableState<Boolean>,
    private val selectedCategory: MutableState<MovieCategory?>,
    private val showCategoryMovies: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // No offset is added here, so option 0 is selected when the selection is 0, while category
        // rows start after fixedOptions.size.
        val isSelected = selectedIndex.value == index
        CategoryListItem(
            text = item,
            isSelected = isSelected,
            onClick = remember(categories, index) {
                // The returned handler is remembered per categories State object and index.
                moviesFixedOptionClick(
                    index = index,
                    fixedOptions = fixedOptions,
                    selectedIndex = selectedIndex,
                    showAllMovies = showAllMovies,
                    showSearch = showSearch,
                    showContinueViendo = showContinueViendo,
                    showAlphabetical = showAlphabetical,
                    showYears = showYears,
                    categories = categories,
                    selectedCategory = selectedCategory,
                    showCategoryMovies = showCategoryMovies,
                )
            }
        )
    }
}
