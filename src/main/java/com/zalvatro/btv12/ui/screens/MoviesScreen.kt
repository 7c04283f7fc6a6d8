/*
 * Main movie menu with five fixed entries followed by one entry per category that a
 * MoviesViewModel loads, navigated with keys or taps. Picking an entry replaces the whole screen
 * with a search, A-Z, year, continue-watching or category grid sub-screen. The view model's
 * categories, loading and error flows are collected as state. A set of boolean flags, plus
 * selectedCategory, records which sub-screen is open, and the when block checks them before the
 * menu is drawn. The cursor is one index across both lists, and handleCategorySelection turns a
 * selection into either a cursor move or a flag being set. Each sub-screen clears its own flag
 * through its back callback.
 */
package com.zalvatro.btv12.ui.screens

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv12.data.model.MovieCategory
import com.zalvatro.btv12.ui.viewmodel.MoviesViewModel
import com.zalvatro.btv12.ui.viewmodel.MoviesViewModelFactory
import com.zalvatro.btv12.utils.WatchProgressManager

// PANTALLA PRINCIPAL DE PELÍCULAS (apiPath: lista propia de una sección directa)
@Composable
fun MoviesScreen(
    apiPath: String? = null,
    onBack: () -> Unit
) {
    // The same context supplies the Application to the view model factory and is passed to
    // WatchProgressManager for the continue-watching list.
    val context = LocalContext.current
    // Keyed on apiPath, so each section keeps its own view model in the activity's store.
    val model: MoviesViewModel = viewModel(
        key = apiPath,
        factory = MoviesViewModelFactory(context.applicationContext as Application, apiPath)
    )
    // Collected as Compose state, so each new value from the view model recomposes the menu or the
    // open sub-screen.
    val categories = model.categories.collectAsState()
    val isLoading = model.isLoading.collectAsState()
    val error = model.error.collectAsState()

    // All screen state is remembered above the when block, so the menu cursor is still where it
    // was when a sub-screen closes.
    val selectedIndex = remember { mutableStateOf(0) }
    val showAllMovies = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val showContinueViendo = remember { mutableStateOf(false) }
    val showAlphabetical = remember { mutableStateOf(false) }
    val showYears = remember { mutableStateOf(false) }
    val selectedCategory = remember { mutableStateOf<MovieCategory?>(null) }
    val showCategoryMovies = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Menu positions 0-4 are these entries in this order, as in handleCategorySelection.
    val fixedOptions = listOf("Todas", "Buscar Película", "Continuar Viendo", "A-Z", "Por A\u00f1o")

    // The first true branch wins and returns before the menu effects and layout run. If several
    // flags were set, search would take precedence, then A-Z, years, continue watching, all movies
    // and finally a single category.
    when {
        showSearch.value -> {
            // Each browse sub-screen gets the full current category list and a callback that
            // clears only its own flag.
            SearchMoviesScreen(categories.value, { showSearch.value = false })
            return
        }

        showAlphabetical.value -> {
            AlphabeticalMoviesScreen(categories.value, { showAlphabetical.value = false })
            return
        }

        showYears.value -> {
            YearMoviesScreen(categories.value, { showYears.value = false })
            return
        }

        showContinueViendo.value -> {
            // This category is rebuilt on every recomposition of this branch, so the
            // continue-watching movies are read again each time.
            MoviesCategoryGridScreen(
                MovieCategory("continue", "Continuar Viendo", WatchProgressManager.getContinueWatchingMovies(context)),
                { showContinueViendo.value = false }
            )
            return
        }

        showAllMovies.value -> {
            // Duplicates by trimmed, upper-cased title are dropped, keeping the first in category order.
            val allMovies = categories.value.flatMap { it.contenido }.distinctBy { it.titulo_latino.trim().uppercase() }
            MoviesCategoryGridScreen(MovieCategory("all", "Todas las Películas", allMovies), { showAllMovies.value = false })
            return
        }

        // Needs both the flag and a category; the back callback clears both.
        showCategoryMovies.value && selectedCategory.value != null -> {
            MoviesCategoryGridScreen(selectedCategory.value!!, {
                showCategoryMovies.value = false
                selectedCategory.value = null
            })
            return
        }
    }

    // Below the early returns, so the menu takes the focus again when a sub-screen closes.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Restarts with each cursor change, so a scroll still in progress is cancelled when the cursor
    // moves again.
    LaunchedEffect(selectedIndex.value) { scrollToSelectedItem(listState, selectedIndex) }

    // The cursor ranges from 0 to totalMenuItems - 1, which is 0..12 with 8 categories. While the
    // categories are still empty, the range is 0..4.
    val totalMenuItems = fixedOptions.size + categories.value.size
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Only key-down events are handled, so one press moves the cursor once.
                    // Handled keys return true to consume the event, and all others return false
                    // so they pass on.
                    when (event.key) {
                        Key.DirectionDown, Key.S -> {
                            // Stops at the last entry instead of wrapping around.
                            if (selectedIndex.value < totalMenuItems - 1) selectedIndex.value++
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            if (selectedIndex.value > 0) selectedIndex.value--
                            true
                        }
                        // The entry under the cursor is already selected, so the handler opens it.
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            handleCategorySelection(
                                selectedIndex.value, fixedOptions, selectedIndex, showAllMovies, showSearch, showContinueViendo,
                                showAlphabetical, showYears, categories, selectedCategory, showCategoryMovies
                            )
                            true
                        }
                        // Back and Escape leave the menu through the caller's onBack. Sub-screens
                        // never see these keys here, because they replace this Box entirely.
                        Key.Back, Key.Escape -> {
                            onBack()
                            true
                        }
                        else -> false
                    }
                } else false
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            BannerHeaderWithBack("Películas", onBack)

            // Loading takes precedence over an error, and the list appears only when neither
            // applies. The key handler on the Box stays active meanwhile, so the cursor can move
            // while nothing is listed.
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(80.dp), color = Color(0xFF1565C0), strokeWidth = 6.dp)
                }
            } else if (error.value != null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "Error: ${error.value}", color = Color.Red, fontSize = 24.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 120.dp, end = 40.dp, top = 30.dp, bottom = 30.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both groups share one LazyColumn, so each key carries an 'option_' or
                    // 'category_' prefix to stay unique; without it, index 0 of each group would
                    // collide.
                    items(
                        count = fixedOptions.size,
                        key = MoviesStringItemKey({ index, _ -> "option_$index" }, fixedOptions),
                        contentType = MoviesStringItemType(fixedOptions)
                    ) { index ->
                        MoviesStringItemContent(
                            fixedOptions, categories, selectedIndex, fixedOptions, showAllMovies, showSearch,
                            showContinueViendo, showAlphabetical, showYears, selectedCategory, showCategoryMovies
                        )(this, index)
                    }
                    // handleCategorySelection treats any menu index n of 5 or more as categories[n
                    // - 5], so the first category in this group is menu entry 5.
                    items(
                        count = categories.value.size,
                        key = MoviesCategoryItemKey({ index, _ -> "category_$index" }, categories.value),
                        contentType = MoviesCategoryItemType(categories.value)
                    ) { index ->
                        MoviesCategoryItemContent(
                            categories.value, fixedOptions, categories, selectedIndex, showAllMovies, showSearch,
                            showContinueViendo, showAlphabetical, showYears, selectedCategory, showCategoryMovies
                        )(this, index)
                    }
                }
            }
        }
    }
}

// A first selection only moves the cursor; selecting the same entry again opens it
internal fun handleCategorySelection(
    index: Int,
    fixedOptions: List<String>,
    selectedIndex: MutableState<Int>,
    showAllMovies: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showContinueViendo: MutableState<Boolean>,
    showAlphabetical: MutableState<Boolean>,
    showYears: MutableState<Boolean>,
    categories: State<List<MovieCategory>>,
    selectedCategory: MutableState<MovieCategory?>,
    showCategoryMovies: MutableState<Boolean>
) {
    // Example: with the cursor on 2, a call with 6 only moves the cursor. A second call with 6
    // opens categories[6 - 5], which is the second category.
    if (selectedIndex.value != index) {
        selectedIndex.value = index
        return
    }
    // Branches 0-4 must match the order of fixedOptions.
    when (index) {
        0 -> showAllMovies.value = true
        1 -> showSearch.value = true
        2 -> showContinueViendo.value = true
        3 -> showAlphabetical.value = true
        4 -> showYears.value = true
        else -> categories.value.getOrNull(index - fixedOptions.size)?.let {
            selectedCategory.value = it
            showCategoryMovies.value = true
        }
    }
}

/**
 * Wraps CategorySelectionAction, passing through the same values that handleCategorySelection
 * takes and returning its () -> Unit as the click callback.
 */
internal fun moviesFixedOptionClick(
    index: Int,
    fixedOptions: List<String>,
    selectedIndex: MutableState<Int>,
    showAllMovies: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showContinueViendo: MutableState<Boolean>,
    showAlphabetical: MutableState<Boolean>,
    showYears: MutableState<Boolean>,
    categories: State<List<MovieCategory>>,
    selectedCategory: MutableState<MovieCategory?>,
    showCategoryMovies: MutableState<Boolean>
): () -> Unit = CategorySelectionAction(
    index, fixedOptions, selectedIndex, showAllMovies, showSearch, showContinueViendo,
    showAlphabetical, showYears, categories, selectedCategory, showCategoryMovies
)

/**
 * Takes the same arguments and returns the same type as moviesFixedOptionClick, but the callback
 * comes from GlobalCategorySelectionAction.
 */
internal fun moviesCategoryClick(
    index: Int,
    fixedOptions: List<String>,
    selectedIndex: MutableState<Int>,
    showAllMovies: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showContinueViendo: MutableState<Boolean>,
    showAlphabetical: MutableState<Boolean>,
    showYears: MutableState<Boolean>,
    categories: State<List<MovieCategory>>,
    selectedCategory: MutableState<MovieCategory?>,
    showCategoryMovies: MutableState<Boolean>
): () -> Unit = GlobalCategorySelectionAction(
    index, fixedOptions, selectedIndex, showAllMovies, showSearch, showContinueViendo,
    showAlphabetical, showYears, categories, selectedCategory, showCategoryMovies
)

/**
 * Selected rows are bold white text on a rounded blue fill. background and clickable come before
 * padding, so both the fill and the click area cover the padded row.
 */
@Composable
fun CategoryListItem(text: String, isSelected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (isSelected) Color.White else Color.Black,
        fontSize = 22.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0xFF1565C0) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    )
}
