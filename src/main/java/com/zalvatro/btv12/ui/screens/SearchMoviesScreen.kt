/*
 * Builds one list of movies from every category, filters it by a query typed on an on-screen
 * keyboard, and shows the matches in a five-column poster grid. A single focusable Box takes D-pad
 * or WASD key events. It routes each one by focusArea, either to the keyboard (selectedKeyIndex
 * over the flattened key rows) or to the grid (selectedMovieIndex). Confirming a poster sets
 * selectedMovie and showMovieDetails, so the next composition shows MovieDetailsScreen instead of
 * the search layout until its back callback clears both. KeyboardKey and SearchMoviePosterCard
 * draw single cells whose highlight follows the isSelected flag computed here.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory

@Composable
fun SearchMoviesScreen(
    allCategories: List<MovieCategory>,
    onBackClick: () -> Unit
) {
    var searchQuery by remember { mutableStateOf("") }
    // Index 2 in the flattened letters layout is "C" (row 0, column 2), so that key starts
    // highlighted.
    var selectedKeyIndex by remember { mutableStateOf(2) }
    var selectedMovieIndex by remember { mutableStateOf(0) }
    var focusArea by remember { mutableStateOf(SearchFocusArea.KEYBOARD) }
    // Holds "ABC", "123" or "#+"; any other value falls back to the letters layout in
    // currentKeyboard.
    var keyboardMode by remember { mutableStateOf("ABC") }
    
    // Estado para detalles
    var showMovieDetails by remember { mutableStateOf(false) }
    var selectedMovie by remember { mutableStateOf<Movie?>(null) }

    val mainFocusRequester = remember { FocusRequester() }
    val gridState = rememberLazyGridState()

    // The search layout is skipped entirely while details are open; the query and indices are
    // remembered above this check, so they are still there after the details' back callback runs.
    if (showMovieDetails && selectedMovie != null) {
        MovieDetailsScreen(
            movie = selectedMovie!!,
            onBackClick = { 
                showMovieDetails = false
                selectedMovie = null
            },
            onMovieClick = { _ -> }
        )
        return
    }

    // Duplicates are matched on trimmed, upper-cased titulo_latino, keeping the first one in
    // category order, so "Matrix " and "MATRIX" collapse to one entry; the result is then ordered
    // by fecha, highest first.
    val allMovies = remember(allCategories) {
        allCategories.flatMap { it.contenido }
            .distinctBy { it.titulo_latino.trim().uppercase() }
            .sortedByDescending { it.fecha }
    }
    // The 100-item cap applies only to an empty query; any non-empty query is a case-insensitive
    // substring match over the whole list.
    val filteredMovies = remember(searchQuery, allMovies) {
        if (searchQuery.isEmpty()) allMovies.take(100)
        else allMovies.filter { it.titulo_latino.contains(searchQuery, ignoreCase = true) }
    }
    // Letters has 6 rows of 5 keys (30 in all); numbers and symbols have 4 rows of 5 plus a
    // one-key backspace row (21 keys), so the same index can point at different keys after a mode
    // switch.
    val letters = listOf(listOf("A", "B", "C", "D", "E"), listOf("F", "G", "H", "I", "J"), listOf("K", "L", "M", "N", "O"), listOf("P", "Q", "R", "S", "T"), listOf("U", "V", "W", "X", "Y"), listOf("Z", "⌫", "123", "␣", "#+"))
    val numbers = listOf(listOf("1", "2", "3", "4", "5"), listOf("6", "7", "8", "9", "0"), listOf(".", "@", ":", ";", "-"), listOf("_", "/", "ABC", "␣", "#+"), listOf("⌫"))
    val symbols = listOf(listOf("!", "\"", "·", "$", "%"), listOf("&", "(", ")", "?", "'"), listOf("*", "+", "=", "{", "}"), listOf("[", "]", "ABC", "␣", "123"), listOf("⌫"))
    val currentKeyboard = when (keyboardMode) { "123" -> numbers; "#+" -> symbols; else -> letters }
    // Row-major order; selectedKeyIndex indexes this list and the row/column helpers below convert
    // to and from it.
    val flatKeys = currentKeyboard.flatten()

    // Focus must be on the Box once at start, or onKeyEvent never receives the remote's keys.
    LaunchedEffect(Unit) { mainFocusRequester.requestFocus() }
    // Re-runs whenever the index or area changes, but scrolls only while the grid has focus.
    LaunchedEffect(selectedMovieIndex, focusArea) {
        if (focusArea == SearchFocusArea.MOVIES && filteredMovies.isNotEmpty()) gridState.animateScrollToItem(selectedMovieIndex)
    }

    fun getKeyboardRows() = currentKeyboard.size
    fun getKeyboardCols(row: Int) = currentKeyboard.getOrNull(row)?.size ?: 0
    // Walks the rows adding their sizes until the index falls inside one; in the numbers layout,
    // index 20 is past rows 0-3 (0..19) and lands in row 4. Out-of-range indices return 0.
    fun getRowFromIndex(index: Int): Int { var count = 0; for ((rowIdx, row) in currentKeyboard.withIndex()) { if (index < count + row.size) return rowIdx; count += row.size }; return 0 }
    // Same walk as the row lookup, returning the offset within the row; in letters, index 7 is row
    // 1, column 2 ("H").
    fun getColFromIndex(index: Int): Int { var count = 0; for (row in currentKeyboard) { if (index < count + row.size) return index - count; count += row.size }; return 0 }
    // Inverse of the two lookups; it does no bounds check, so callers clamp the column to the
    // target row's width first.
    fun getIndexFromRowCol(row: Int, col: Int): Int { var index = 0; for (i in 0 until row) index += currentKeyboard[i].size; return index + col }

    // Mode keys reset the selection to 0 because the layouts differ in length; an index such as 27
    // in letters would be past the end of the 21-key numbers layout.
    fun handleKeyPress(symbol: String) {
        when (symbol) {
            "ABC" -> { keyboardMode = "ABC"; selectedKeyIndex = 0 }
            "123" -> { keyboardMode = "123"; selectedKeyIndex = 0 }
            "#+" -> { keyboardMode = "#+"; selectedKeyIndex = 0 }
            "⌫" -> if (searchQuery.isNotEmpty()) searchQuery = searchQuery.dropLast(1)
            "␣" -> searchQuery += " "
            else -> searchQuery += symbol
        }
        // Uses the list from the current composition, and moves the grid highlight back to the
        // first poster after any key press.
        if (filteredMovies.isNotEmpty()) selectedMovieIndex = 0
    }

    // With openDetails the movie at index is opened; otherwise only the highlight moves. Indices
    // outside the list are ignored in both cases.
    fun handleMovieSelection(index: Int, openDetails: Boolean = false) {
        if (index in filteredMovies.indices) {
            if (openDetails) {
                selectedMovie = filteredMovies[index]
                showMovieDetails = true
            } else {
                selectedMovieIndex = index
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(mainFocusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // Moves right within a key row; from the last column it jumps to the first
                        // poster if there are any matches. In the grid it steps linearly, so from
                        // the end of a row it continues on the next row.
                        Key.DirectionRight, Key.D -> {
                            if (focusArea == SearchFocusArea.KEYBOARD) {
                                val row = getRowFromIndex(selectedKeyIndex)
                                val col = getColFromIndex(selectedKeyIndex)
                                if (col < getKeyboardCols(row) - 1) selectedKeyIndex++
                                else if (filteredMovies.isNotEmpty()) { focusArea = SearchFocusArea.MOVIES; selectedMovieIndex = 0 }
                            } else {
                                if (selectedMovieIndex < filteredMovies.size - 1) selectedMovieIndex++
                            }
                            true
                        }
                        Key.DirectionLeft, Key.A -> {
                            if (focusArea == SearchFocusArea.KEYBOARD) {
                                if (getColFromIndex(selectedKeyIndex) > 0) selectedKeyIndex--
                            } else {
                                // Any index that is a multiple of 5 is in the grid's first column,
                                // so Left returns to the keyboard with the previous key still
                                // selected: index 10 goes to the keyboard, while 11 goes to 10.
                                if (selectedMovieIndex % 5 == 0) focusArea = SearchFocusArea.KEYBOARD else if (selectedMovieIndex > 0) selectedMovieIndex--
                            }
                            true
                        }
                        Key.DirectionDown, Key.S -> {
                            if (focusArea == SearchFocusArea.KEYBOARD) {
                                val row = getRowFromIndex(selectedKeyIndex)
                                val col = getColFromIndex(selectedKeyIndex)
                                // The column is clamped to the next row's width. In numbers, "␣"
                                // (row 3, column 3) goes down to the single "⌫" in row 4.
                                if (row < getKeyboardRows() - 1) selectedKeyIndex = getIndexFromRowCol(row + 1, col.coerceAtMost(getKeyboardCols(row + 1) - 1))
                            } else {
                                // A step of 5 is one grid row. If no full row lies below, it jumps
                                // to the last poster: with 12 matches, index 8 goes to 11.
                                if (selectedMovieIndex + 5 < filteredMovies.size) selectedMovieIndex += 5 
                                else if (selectedMovieIndex < filteredMovies.lastIndex) selectedMovieIndex = filteredMovies.lastIndex
                            }
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            if (focusArea == SearchFocusArea.KEYBOARD) {
                                val row = getRowFromIndex(selectedKeyIndex)
                                val col = getColFromIndex(selectedKeyIndex)
                                // Clamped like Down; from the single "⌫" (row 4, column 0) Up
                                // lands on row 3, column 0.
                                if (row > 0) selectedKeyIndex = getIndexFromRowCol(row - 1, col.coerceAtMost(getKeyboardCols(row - 1) - 1))
                            } else {
                                // Up in the grid moves only when a whole row exists above; in the
                                // first row it does nothing and focus stays in the grid.
                                if (selectedMovieIndex - 5 >= 0) selectedMovieIndex -= 5
                            }
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // The highlighted key is resolved through flatKeys, so it must be kept
                            // in step with selectedKeyIndex across mode switches.
                            if (focusArea == SearchFocusArea.KEYBOARD) handleKeyPress(flatKeys[selectedKeyIndex]) 
                            else handleMovieSelection(selectedMovieIndex, true)
                            true
                        }
                        // Back leaves the screen from either area. Returning true marks the event
                        // consumed, and false lets other handlers see unlisted keys and key-up
                        // events.
                        Key.Back, Key.Escape -> { onBackClick(); true }
                        else -> false
                    }
                } else false
            }
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The typed query doubles as the header title, with "Buscar" shown while it is empty.
            BannerHeaderWithBack(title = searchQuery.ifEmpty { "Buscar" }, onBackClick = onBackClick)

            Row(modifier = Modifier.fillMaxSize().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Teclado
                Column(modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // Counts keys across all rows in the same row-major order as flatKeys, so each
                    // drawn key knows its flat index.
                    var flatIdx = 0
                    for (row in currentKeyboard) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { key ->
                                val isSelected = focusArea == SearchFocusArea.KEYBOARD && selectedKeyIndex == flatIdx
                                // Copied per key because the click lambda would otherwise read
                                // flatIdx after the loop finished.
                                val currentIdx = flatIdx
                                // A touch or click also moves focusArea back to the keyboard, so
                                // later D-pad input continues from this key.
                                KeyboardKey(key = key, isSelected = isSelected, onClick = { selectedKeyIndex = currentIdx; focusArea = SearchFocusArea.KEYBOARD; handleKeyPress(key) })
                                flatIdx++
                            }
                        }
                    }
                }

                // Grid de películas
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    if (filteredMovies.isNotEmpty()) {
                        // Clamped because selectedMovieIndex can still point past the end after
                        // the list shrinks.
                        val safeIndex = selectedMovieIndex.coerceIn(filteredMovies.indices)
                        val currentMovie = filteredMovies[safeIndex]
                        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFF5F5F5)).padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(text = "Agregado: ${currentMovie.fecha}", fontSize = 12.sp)
                            // Shows a 1-based position, for example "3 / 40" for index 2.
                            Text(text = "${safeIndex + 1} / ${filteredMovies.size}", fontWeight = FontWeight.Bold)
                        }
                    }

                    // The column count must stay equal to the 5 used in the Left, Down and Up
                    // arithmetic, or the key navigation would drift from the visible rows.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(5), // 5 columnas
                        modifier = Modifier.fillMaxSize().padding(top = 10.dp),
                        state = gridState,
                        contentPadding = PaddingValues(bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Clicking a poster opens its details immediately, without first moving
                        // the highlight.
                        itemsIndexed(filteredMovies) { index, movie ->
                            val isSelected = focusArea == SearchFocusArea.MOVIES && selectedMovieIndex == index
                            SearchMoviePosterCard(
                                movie = movie,
                                isSelected = isSelected,
                                onClick = { handleMovieSelection(index, true) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 45 dp circular key, shown blue with white text and a deeper shadow when selected, that
 * calls onClick when clicked.
 */
@Composable
fun KeyboardKey(key: String, isSelected: Boolean, onClick: () -> Unit) {
    val backgroundColor = if (isSelected) Color(0xFF2196F3) else Color(0xFFE0E0E0)
    val textColor = if (isSelected) Color.White else Color.Black
    Box(
        modifier = Modifier
            .size(45.dp)
            .shadow(elevation = if (isSelected) 8.dp else 2.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(backgroundColor)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = key, color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/**
 * Draws a poster cropped to a 0.67 width-to-height ratio, with a thicker blue border and deeper
 * shadow when selected, and a fixed "Latino" label in its top-right corner.
 */
@Composable
fun SearchMoviePosterCard(movie: Movie, isSelected: Boolean, onClick: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.67f)) {
        AsyncImage(
            model = movie.poster,
            contentDescription = movie.titulo_latino,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .shadow(elevation = if (isSelected) 12.dp else 4.dp, shape = RoundedCornerShape(8.dp))
                .border(width = if (isSelected) 4.dp else 2.dp, color = Color(if (isSelected) 0xFF0000FF else 0xFF666666), shape = RoundedCornerShape(8.dp))
                .clickable { onClick() },
            contentScale = ContentScale.Crop
        )
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color.Red, shape = RoundedCornerShape(bottomStart = 8.dp)).padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
            Text(text = "Latino", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}
