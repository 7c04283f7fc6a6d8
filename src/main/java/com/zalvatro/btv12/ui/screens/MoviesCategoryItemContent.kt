/*
 * Renders one movie-category row in a lazy list whose first rows are the fixed options, so each
 * category's position is shifted past them to form the shared selection index. The row is
 * highlighted when that shifted index equals the selection state. Its click handler comes from
 * moviesCategoryClick, which receives every shared screen flag so that one click can switch the
 * visible panel.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zalvatro.btv12.data.model.MovieCategory

class MoviesCategoryItemContent(
    private val items: List<MovieCategory>,
    private val fixedOptions: List<String>,
    private val categories: State<List<MovieCategory>>,
    private val selectedIndex: MutableState<Int>,
    private val showAllMovies: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val showContinueViendo: MutableState<Boolean>,
    private val showAlphabetical: MutableState<Boolean>,
    private val showYears: MutableState<Boolean>,
    private val selectedCategory: MutableState<MovieCategory?>,
    private val showCategoryMovies: MutableState<Boolean>,
) {
    /**
     * Called once per lazy-list item with a position inside the categories list only, not the
     * whole list; an index beyond items throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Las categorías van después de las opciones fijas
        val absoluteIndex = fixedOptions.size + index
        // With the 5 fixed options, category 0 has absolute index 5 and is selected only when the
        // selection is 5.
        val isSelected = selectedIndex.value == absoluteIndex
        CategoryListItem(
            text = category.nombre,
            isSelected = isSelected,
            onClick = remember(categories, absoluteIndex) {
                // moviesCategoryClick returns the handler itself, and remember keeps it across
                // recompositions until the categories State object or the absolute index changes.
                moviesCategoryClick(
                    index = absoluteIndex,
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
