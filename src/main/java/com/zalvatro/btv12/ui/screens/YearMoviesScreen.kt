/*
 * Shows the movies of every category grouped by release year, as a list of years beside a preview
 * card for the selected year, and opens a grid of one year's movies when the user confirms a
 * choice. Movies are first made unique by title, then grouped by a parsed year and sorted with the
 * newest year first. Three remembered states drive the screen: the selected index, whether a year
 * is open, and which year category is open. Keys, list clicks and preview clicks all go through
 * handleSelection, which either moves the selection or sets the other two states so the grid
 * replaces the list on the next composition.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory
import kotlinx.coroutines.launch

/**
 * The two derived lists are remembered against their inputs, so they are rebuilt only when
 * allCategories changes and not on each selection change.
 */
@Composable
fun YearMoviesScreen(
    allCategories: List<MovieCategory>,
    onBackClick: () -> Unit
) {
    val selectedIndex = remember { mutableStateOf(0) }
    val showYearMovies = remember { mutableStateOf(false) }
    val selectedYearCategory = remember { mutableStateOf<YearCategory?>(null) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Todas las películas únicas por título
    val distinctMovies = remember(allCategories) {
        val allMovies = allCategories.flatMap { it.contenido }
        val seen = HashSet<String>()
        // HashSet.add returns false for a key already seen, so only the first movie with a given
        // title survives, and titles compare after trimming and upper-casing; for example "Matrix
        // " and "matrix" share the key "MATRIX" and only the earlier one is kept.
        allMovies.filter { seen.add(it.titulo_latino.trim().uppercase()) }
    }

    // Agrupar por año — solo años válidos en rango 1900-2030
    val yearCategories = remember(distinctMovies) {
        // A year that doesn't parse gives a null key, which the range check also drops, as it does
        // 1899 or 2031; each group's movies are sorted by the raw titulo_latino, so the order is
        // case-sensitive.
        distinctMovies
            .groupBy { it.anio.trim().toIntOrNull() }
            .filterKeys { it in 1900..2030 }
            .map { (year, movies) ->
                YearCategory(year.toString(), movies.sortedBy { it.titulo_latino })
            }
            .sortedWith { a, b -> b.year.toInt().compareTo(a.year.toInt()) }
    }

    // The effect restarts whenever the selected index changes, scrolling the list so that the row
    // for the new index is brought into view as the selection moves.
    LaunchedEffect(selectedIndex.value) {
        coroutineScope.launch {
            listState.animateScrollToItem(selectedIndex.value)
        }
    }

    // While a year is open, the grid takes the whole screen and the early return skips the list,
    // its key handler and its focus request; selectedIndex stays remembered, so going back shows
    // the same year still selected.
    if (showYearMovies.value && selectedYearCategory.value != null) {
        val category = selectedYearCategory.value!!
        // A temporary category is built from the year, e.g. "year_1999" and "Año 1999", holding
        // that year's sorted movies, so the grid screen can show it like any other category.
        val tempCategory = MovieCategory(
            "year_${category.year}",
            "Año ${category.year}",
            category.movies
        )
        MoviesCategoryGridScreen(
            tempCategory,
            {
                // Clearing both states makes the condition above false, so the list is composed
                // again on return.
                showYearMovies.value = false
                selectedYearCategory.value = null
            }
        )
        return
    }

    // Focus is requested each time the list is shown, so that key events reach the handler on the
    // root Box.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // The handler reads selectedIndex.value when a key arrives, not when it is built, so it only
    // needs rebuilding when the year list or the back callback changes.
    val keyHandler = remember(yearCategories, onBackClick) {
        { keyEvent: KeyEvent ->
            if (keyEvent.type == KeyEventType.KeyDown) {
                // Only key-down events are handled; key-up and any other key return false so they
                // can reach other handlers.
                when (keyEvent.key) {
                    Key.DirectionDown, Key.S -> {
                        // The index stops at the last year, e.g. with three years it stays at 2,
                        // and the event is still consumed so focus doesn't leave the screen at the
                        // ends.
                        if (selectedIndex.value < yearCategories.size - 1) selectedIndex.value++
                        true
                    }
                    Key.DirectionUp, Key.W -> {
                        // Same at the top, where the index stays at 0.
                        if (selectedIndex.value > 0) selectedIndex.value--
                        true
                    }
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        // force makes the currently selected year open instead of only being
                        // selected.
                        handleSelection(yearCategories, selectedIndex, selectedYearCategory, showYearMovies, selectedIndex.value, true)
                        true
                    }
                    Key.Back, Key.Escape -> {
                        // Back leaves the whole screen here; leaving an open year is handled by
                        // the grid's own callback.
                        onBackClick()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(keyHandler),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BannerHeaderWithBack(title = "Por Año", onBackClick = onBackClick)

            // When no movie has a year in range, a centered message replaces both panes.
            if (yearCategories.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No hay películas disponibles", fontSize = 24.sp)
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Lista de años
                    LazyColumn(
                        modifier = Modifier
                            .weight(0.4f)
                            .fillMaxHeight()
                            .padding(start = 120.dp, end = 40.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // A click on a row that isn't selected only selects it; clicking the same
                        // row again opens it.
                        itemsIndexed(yearCategories) { index, category ->
                            YearListItem(
                                year = category.year,
                                count = category.movies.size,
                                isSelected = selectedIndex.value == index,
                                onClick = { handleSelection(yearCategories, selectedIndex, selectedYearCategory, showYearMovies, index) }
                            )
                        }
                    }

                    // Preview del año
                    Box(
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxHeight()
                            .padding(end = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The bounds check keeps an index left from a longer, earlier year list
                        // from reading past the end.
                        if (yearCategories.isNotEmpty() && selectedIndex.value < yearCategories.size) {
                            val category = yearCategories[selectedIndex.value]
                            if (category.movies.isNotEmpty()) {
                                // random() runs every time this block recomposes, for example when
                                // the selection moves, so the poster shown may change each time.
                                YearPreviewCard(
                                    year = category.year,
                                    randomMovie = category.movies.random(),
                                    onClick = {
                                        handleSelection(yearCategories, selectedIndex, selectedYearCategory, showYearMovies, selectedIndex.value, true)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A click on a year that isn't selected only selects it, and a second click opens it. With force
 * set, the given index opens directly. An index past the end opens nothing.
 */
private fun handleSelection(
    yearCategories: List<YearCategory>,
    selectedIndex: MutableState<Int>,
    selectedYearCategory: MutableState<YearCategory?>,
    showYearMovies: MutableState<Boolean>,
    index: Int,
    force: Boolean = false
) {
    // Example: with year 2 selected, a click on 5 only sets the index to 5 and returns; a second
    // click on 5 falls through and opens it.
    if (selectedIndex.value != index && !force) {
        selectedIndex.value = index
        return
    }
    if (index < yearCategories.size) {
        // The category is set along with the flag because the screen opens a year only when both
        // are present.
        selectedYearCategory.value = yearCategories[index]
        showYearMovies.value = true
    }
}

/**
 * The selected row has a gray, rounded background and white text; other rows are transparent with
 * square corners and gray text.
 */
@Composable
fun YearListItem(year: String, count: Int, isSelected: Boolean, onClick: () -> Unit) {
    val shape: Shape = RoundedCornerShape(if (isSelected) 8.dp else 0.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(
                if (isSelected) Color(0xFFB0B0B0) else Color.Transparent,
                shape = shape
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // SpaceBetween puts the year at the start and the movie count at the far end of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = year,
                color = if (isSelected) Color.White else Color(0xFF666666),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = count.toString(),
                color = if (isSelected) Color.White else Color(0xFF999999),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * The card's height is 95% of the space given to it and its width is 0.65 times that height; the
 * rounded clip also bounds the click area.
 */
@Composable
fun YearPreviewCard(year: String, randomMovie: Movie, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxHeight(0.95f)
            .aspectRatio(0.65f)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // Crop fills the card with the poster, cutting off whatever falls outside the card's
        // shape.
        AsyncImage(
            model = randomMovie.poster,
            contentDescription = "Año $year",
            modifier = Modifier
                .fillMaxSize()
                .shadow(elevation = 16.dp, shape = RoundedCornerShape(16.dp), spotColor = Color(0x40000000L))
                .border(6.dp, Color(0xFF666666), RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )

        // Children of a Box draw in order, so this 40% black layer darkens the poster and the year
        // text drawn after it sits on top.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
        )

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The dark shadow offset by 4 pixels keeps the gold year readable on bright posters.
            Text(
                text = year,
                color = Color(0xFFFFD700),
                fontSize = 120.sp,
                fontWeight = FontWeight.Bold,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.8f),
                        offset = Offset(4f, 4f),
                        blurRadius = 8f
                    )
                )
            )
        }
    }
}
