/*
 * Binds a global position in the option list, together with the screen's shared Compose state
 * holders, into a no-argument function object, so one instance can serve as a ready-made click or
 * key callback.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvatro.btv12.data.model.MovieCategory

internal class GlobalCategorySelectionAction(
    private val globalIndex: Int,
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
     * globalIndex is passed as handleCategorySelection's index argument; because the state holders
     * themselves are stored rather than their values, each invocation acts on the screen's current
     * selection and show flags.
     */
    override fun invoke() {
        handleCategorySelection(
            index = globalIndex,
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
