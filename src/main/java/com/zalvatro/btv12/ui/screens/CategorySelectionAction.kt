/*
 * Bundles a fixed menu position with the screen's shared Compose state holders into a no-argument
 * function object, so the position is bound once and the result can be handed to a click or key
 * handler as a ready-made callback.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvatro.btv12.data.model.MovieCategory

internal class CategorySelectionAction(
    private val index: Int,
    private val fixedOptions: List<String>,
    private val selectedIndex: MutableState<Int>,
    private val showAllMovies: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val showContinueViendo: MutableState<Boolean>,
    private val showAlphabetical: MutableState<Boolean>,
    private val showYears: MutableState<Boolean>,
    private val categories: State<List<MovieCategory>>,
    private val selectedCategory: MutableState<MovieCategory?>,
    private val showCategoryMovies: MutableState<Boolean>
) : () -> Unit {
    /**
     * The index is fixed at construction, but the holders are stored by reference, so
     * handleCategorySelection reads and writes the screen's current state at the moment of each
     * call rather than values captured when this object was built.
     */
    override fun invoke() {
        handleCategorySelection(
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
            showCategoryMovies = showCategoryMovies
        )
    }
}
