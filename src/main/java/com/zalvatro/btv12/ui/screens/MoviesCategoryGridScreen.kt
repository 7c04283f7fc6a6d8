/*
 * Shows one movie category as a five-column grid of posters and swaps itself for a details screen
 * when a movie is opened. selectedIndex is the cursor, and it is passed to the key handler, to
 * each grid item and to the scroll effect. showMovieDetails and selectedMovieForDetails together
 * decide whether the details screen is drawn in place of the grid. handleMovieSelection turns a
 * selection into either a cursor move or the opening of details. MoviePosterCard draws one poster
 * whose border, shadow and title weight show whether it is selected.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory

// PANTALLA DE GRID DE PELÍCULAS
@Composable
fun MoviesCategoryGridScreen(
    category: MovieCategory,
    onBackClick: () -> Unit
) {
    // These remembers sit above the early return, so the cursor and the grid's scroll position
    // survive a visit to the details screen, and the same poster is still selected on return.
    val selectedIndex = remember { mutableStateOf(0) }
    val showMovieDetails = remember { mutableStateOf(false) }
    val selectedMovieForDetails = remember { mutableStateOf<Movie?>(null) }
    val focusRequester = remember { FocusRequester() }
    val gridState = rememberLazyGridState()

    // Before the effects, so they run again (focus and scroll) once the details close.
    if (showMovieDetails.value && selectedMovieForDetails.value != null) {
        // Details are drawn only while both the flag and the movie are set; its back callback
        // clears both, which brings the grid back.
        MovieDetailsScreen(
            movie = selectedMovieForDetails.value!!,
            onBackClick = {
                showMovieDetails.value = false
                selectedMovieForDetails.value = null
            }
        )
        return
    }

    // Keys reach the Box's onKeyEvent only while it holds focus, so without this request the grid
    // would not react to the remote.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Restarts on each cursor change, so a scroll still running is cancelled when the index
    // changes again; the effect's own coroutine scope is handed to the scroll step.
    LaunchedEffect(selectedIndex.value) { GridScrollToSelectedItem(gridState, selectedIndex)(this) }

    // focusRequester is placed before focusable so requestFocus lands on this Box; every key press
    // while it is focused goes to the handler built from the category and the three selection
    // states.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE8E8E8))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(MovieCategoryKeyHandler(category, onBackClick, selectedIndex, selectedMovieForDetails, showMovieDetails))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            BannerHeaderWithBack(category.nombre, onBackClick)

            // An empty category shows only this message, and neither the counter nor the grid is
            // composed.
            if (category.contenido.isEmpty()) {
                Text(
                    "No hay películas en '${category.nombre}'",
                    modifier = Modifier.padding(40.dp),
                    color = Color(0xFF666666),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                // The counter is 1-based: index 5 of 12 items shows "6 / 12".
                Text(
                    "${selectedIndex.value + 1} / ${category.contenido.size}",
                    modifier = Modifier.padding(horizontal = 40.dp, vertical = 16.dp),
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // With five fixed columns, item i sits in row i / 5 and column i % 5, so index 12
                // is the third item of the third row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 40.dp),
                    state = gridState,
                    contentPadding = PaddingValues(vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Items are keyed by position rather than by movie, and each one takes a
                    // single cell; the content slot receives the index and the same shared states
                    // as the key handler.
                    items(
                        count = category.contenido.size,
                        key = IndexedItemKey({ index, _ -> index }, category.contenido),
                        span = IndexedItemSpan({ _, _, _ -> GridItemSpan(1) }, category.contenido),
                        contentType = IndexedItemContentType(category.contenido)
                    ) { index ->
                        IndexedItemContent(category.contenido, category, selectedIndex, selectedMovieForDetails, showMovieDetails)(this, index)
                    }
                }
            }
        }
    }
}

// A tap on another poster only moves the cursor; a tap on the selected one, or Enter, opens its details
internal fun handleMovieSelection(
    category: MovieCategory,
    selectedIndex: MutableState<Int>,
    selectedMovieForDetails: MutableState<Movie?>,
    showMovieDetails: MutableState<Boolean>,
    index: Int,
    fromKeyboard: Boolean = false
) {
    // With the cursor on 3, a tap on index 7 only sets the cursor to 7; a second tap on 7 passes
    // this check and opens the movie. Keyboard calls skip the check entirely.
    if (selectedIndex.value != index && !fromKeyboard) {
        selectedIndex.value = index
        return
    }
    // An index at or past the end of the list opens nothing.
    if (index < category.contenido.size) {
        selectedMovieForDetails.value = category.contenido[index]
        showMovieDetails.value = true
    }
}

/**
 * The poster is drawn at a width-to-height ratio of 0.67, so a 200dp-wide card is about 298dp
 * tall. Selection raises the shadow from 4dp to 12dp, widens the border from 2dp to 6dp and turns
 * it blue, and bolds the title. The whole column, poster and title together, takes the click.
 */
@Composable
fun MoviePosterCard(movie: Movie, isSelected: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.clickable { onClick() }) {
        AsyncImage(
            model = movie.poster,
            contentDescription = movie.titulo_latino,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.67f)
                .clip(RoundedCornerShape(8.dp))
                .shadow(if (isSelected) 12.dp else 4.dp, RoundedCornerShape(8.dp))
                .border(
                    if (isSelected) 6.dp else 2.dp,
                    if (isSelected) Color(0xFF0000FF) else Color(0xFF666666),
                    RoundedCornerShape(8.dp)
                ),
            contentScale = ContentScale.Crop
        )
        Text(
            text = movie.titulo_latino,
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}
