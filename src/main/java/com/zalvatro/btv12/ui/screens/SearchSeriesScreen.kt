/*
 * Shows a television-style search screen for series: a D-pad-driven on-screen keyboard on the left
 * builds a query, and a five-column poster grid on the right lists the matching series. All
 * categories are flattened into one list without duplicate titles, sorted by `fecha`, and filtered
 * by the query. A single key handler on the root `Box` moves a selection either over the keyboard
 * or over the grid, using `currentFocusArea` to decide which one. Keyboard keys are addressed by
 * one flat index, converted to and from row and column by the local helpers. Confirming a series
 * swaps the whole screen for `SeriesDetailsScreen` until its back action clears the selection.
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.data.model.SeriesCategory

@Composable
fun SearchSeriesScreen(
    allCategories: List<SeriesCategory>,
    onBackClick: () -> Unit
) {
    var searchQuery by remember { mutableStateOf("") }
    // Flat index 2 is "C" in the letter layout, so that key starts highlighted.
    var selectedKeyIndex by remember { mutableStateOf(2) }
    var selectedSeriesIndex by remember { mutableStateOf(0) }
    var currentFocusArea by remember { mutableStateOf(SearchFocusArea.KEYBOARD) }
    var keyboardMode by remember { mutableStateOf("ABC") }

    // These flags and the state above are created before the early return below, so the query,
    // both selections and the grid scroll position survive a trip into the details view.
    var showSeriesDetails by remember { mutableStateOf(false) }
    var selectedSeriesForDetails by remember { mutableStateOf<Series?>(null) }
    val rootFocusRequester = remember { FocusRequester() }
    val seriesGridState = rememberLazyGridState()

    // Returning here skips everything below while details are shown, so the remembered lists and
    // effects further down leave the composition and are rebuilt when the user comes back.
    if (showSeriesDetails && selectedSeriesForDetails != null) {
        SeriesDetailsScreen(
            series = selectedSeriesForDetails!!,
            onBackClick = {
                showSeriesDetails = false
                selectedSeriesForDetails = null
            }
        )
        return
    }

    // Titles are compared after trimming and upper-casing, so "Lost " and "LOST" count as one
    // series; `distinctBy` keeps the first one met in category order, and only then is the list
    // sorted newest `fecha` first.
    val allSeriesUnique = remember(allCategories) {
        allCategories.flatMap { it.contenido }
            .distinctBy { it.titulo_latino.trim().uppercase() }
            .sortedByDescending { it.fecha }
    }
    // An empty query shows only the first 100 series, while any non-empty query, even a single
    // space, searches the full list case-insensitively with no cap.
    val filteredSeries = remember(searchQuery, allSeriesUnique) {
        if (searchQuery.isEmpty()) allSeriesUnique.take(100)
        else allSeriesUnique.filter { it.titulo_latino.contains(searchQuery, ignoreCase = true) }
    }

    // Six rows of five keys, 30 in all; the last row holds backspace, space and the switches to
    // the other two layouts.
    val letterRows = listOf(
        listOf("A", "B", "C", "D", "E"),
        listOf("F", "G", "H", "I", "J"),
        listOf("K", "L", "M", "N", "O"),
        listOf("P", "Q", "R", "S", "T"),
        listOf("U", "V", "W", "X", "Y"),
        listOf("Z", "⌫", "123", "␣", "#+")
    )
    // Four rows of five plus a lone backspace row give 21 keys, so row widths are not uniform and
    // every navigation step must look up the width of the target row.
    val numRows = listOf(
        listOf("1", "2", "3", "4", "5"),
        listOf("6", "7", "8", "9", "0"),
        listOf(".", "@", ":", ";", "-"),
        listOf("_", "/", "ABC", "␣", "#+"),
        listOf("⌫")
    )
    val symRows = listOf(
        listOf("!", "\"", "·", "$", "%"),
        listOf("&", "(", ")", "?", "'"),
        listOf("*", "+", "=", "{", "}"),
        listOf("[", "]", "ABC", "␣", "123"),
        listOf("⌫")
    )

    // Any mode string other than "123" or "#+" falls back to the letter layout.
    val currentKeyboardRows = when(keyboardMode) {
        "123" -> numRows
        "#+" -> symRows
        else -> letterRows
    }
    // Row-major flattening, so `flatKeys[i]` is the key that the helpers below place at flat index
    // `i`.
    val flatKeys = currentKeyboardRows.flatten()

    fun getKeyboardRows(keyboard: List<List<String>>) = keyboard.size
    fun getKeyboardCols(keyboard: List<List<String>>, rowIndex: Int) = keyboard.getOrNull(rowIndex)?.size ?: 0

    // Adds up row widths until the flat index falls inside a row; in the letter layout, index 7
    // passes row 0 (offset 5, 7 < 10) and returns row 1. An index beyond the last key yields row
    // 0.
    fun getRowFromIndex(keyboard: List<List<String>>, index: Int): Int {
        var offset = 0
        keyboard.forEachIndexed { row, keys ->
            if (index < offset + keys.size) return row
            offset += keys.size
        }
        return 0
    }

    // Same walk as the row lookup, but returns the distance into the matching row: letter index 7
    // gives 7 - 5 = 2, the "H" key.
    fun getColFromIndex(keyboard: List<List<String>>, index: Int): Int {
        var offset = 0
        keyboard.forEach { keys ->
            if (index < offset + keys.size) return index - offset
            offset += keys.size
        }
        return 0
    }

    // Sums the widths of all earlier rows and adds the column, with no bounds check, so callers
    // clamp the column first; in the number layout, row 4 column 0 gives 5+5+5+5+0 = 20, the
    // backspace key.
    fun getIndexFromRowCol(keyboard: List<List<String>>, row: Int, col: Int): Int {
        var index = 0
        for (r in 0 until row) {
            index += keyboard[r].size
        }
        return index + col
    }

    // The root `Box` must hold focus to receive key events. Because this effect sits after the
    // early return, it also runs again whenever the details view closes.
    LaunchedEffect(Unit) {
        rootFocusRequester.requestFocus()
    }

    // Restarts on every selection or area change, cancelling any scroll still running, and only
    // scrolls while the grid has focus.
    LaunchedEffect(selectedSeriesIndex, currentFocusArea) {
        if (currentFocusArea == SearchFocusArea.MOVIES && filteredSeries.isNotEmpty()) {
            seriesGridState.animateScrollToItem(selectedSeriesIndex)
        }
    }

    // An index outside the list is ignored; `isSelect` opens the details view, otherwise only the
    // highlight moves.
    fun handleSeriesSelection(index: Int, isSelect: Boolean = false) {
        val targetSeries = filteredSeries.getOrNull(index) ?: return

        if (isSelect) {
            selectedSeriesForDetails = targetSeries
            showSeriesDetails = true
        } else {
            selectedSeriesIndex = index
        }
    }

    // Switching layouts resets the key selection to 0 because the layouts have different sizes:
    // index 27 is "123" among the 30 letter keys but lies past the 21 number keys.
    fun handleKeyPress(key: String) {
        when (key) {
            "ABC" -> { keyboardMode = "ABC"; selectedKeyIndex = 0 }
            "123" -> { keyboardMode = "123"; selectedKeyIndex = 0 }
            "#+" -> { keyboardMode = "#+"; selectedKeyIndex = 0 }
            "␣" -> searchQuery += " "
            "⌫" -> if(searchQuery.isNotEmpty()) searchQuery = searchQuery.dropLast(1)
            else -> searchQuery += key
        }
        // `filteredSeries` here is still the list from this composition, not yet recomputed for
        // the new query.
        if (filteredSeries.isNotEmpty()) {
            // Any query change can reorder or shrink the results, so the grid selection goes back
            // to the first poster.
            selectedSeriesIndex = 0
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(rootFocusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Only key-down events are handled; the WASD letters act as the arrows.
                    // Handled keys return true to consume the event, and the rest return false so
                    // they can pass on.
                    when (event.key) {
                        Key.DirectionDown, Key.S -> {
                            if (currentFocusArea == SearchFocusArea.KEYBOARD) {
                                val r = getRowFromIndex(currentKeyboardRows, selectedKeyIndex)
                                val c = getColFromIndex(currentKeyboardRows, selectedKeyIndex)
                                if (r < getKeyboardRows(currentKeyboardRows) - 1) {
                                    val newR = r + 1
                                    // Clamping to the target row's width turns a move down from
                                    // "␣" (row 3, column 3) in the number layout into row 4,
                                    // column 0, the lone backspace key.
                                    val newC = c.coerceAtMost(getKeyboardCols(currentKeyboardRows, newR) - 1)
                                    selectedKeyIndex = getIndexFromRowCol(currentKeyboardRows, newR, newC)
                                }
                            } else {
                                // Bajar en la cuadrícula de 5 columnas
                                if (selectedSeriesIndex + 5 < filteredSeries.size) {
                                    // Jumps a full row of five posters while one exists below;
                                    // otherwise falls to the last poster, so with 12 results index
                                    // 8 moves to 11.
                                    selectedSeriesIndex += 5
                                } else if (selectedSeriesIndex < filteredSeries.size - 1) {
                                    selectedSeriesIndex = filteredSeries.size - 1
                                }
                            }
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            if (currentFocusArea == SearchFocusArea.KEYBOARD) {
                                val r = getRowFromIndex(currentKeyboardRows, selectedKeyIndex)
                                val c = getColFromIndex(currentKeyboardRows, selectedKeyIndex)
                                if (r > 0) {
                                    val newR = r - 1
                                    // Moving up from the lone backspace key in the number layout
                                    // lands on row 3, column 0, index 15 ("_").
                                    val newC = c.coerceAtMost(getKeyboardCols(currentKeyboardRows, newR) - 1)
                                    selectedKeyIndex = getIndexFromRowCol(currentKeyboardRows, newR, newC)
                                }
                            } else {
                                // Subir en la cuadrícula de 5 columnas
                                if (selectedSeriesIndex - 5 >= 0) {
                                    // On the first grid row there is nothing above, so the
                                    // selection stays put.
                                    selectedSeriesIndex -= 5
                                }
                            }
                            true
                        }
                        Key.DirectionRight, Key.D -> {
                            if (currentFocusArea == SearchFocusArea.KEYBOARD) {
                                val r = getRowFromIndex(currentKeyboardRows, selectedKeyIndex)
                                // Moving right past the last column of any keyboard row, including
                                // the one-key backspace row, enters the grid at its first poster,
                                // but only when there are results.
                                if (getColFromIndex(currentKeyboardRows, selectedKeyIndex) < getKeyboardCols(currentKeyboardRows, r) - 1) {
                                    selectedKeyIndex++
                                } else if (filteredSeries.isNotEmpty()) {
                                    currentFocusArea = SearchFocusArea.MOVIES
                                    selectedSeriesIndex = 0
                                }
                            } else {
                                // Mover un poster a la derecha sin pasar del último
                                if (selectedSeriesIndex < filteredSeries.size - 1) {
                                    selectedSeriesIndex++
                                }
                            }
                            true
                        }
                        Key.DirectionLeft, Key.A -> {
                            if (currentFocusArea == SearchFocusArea.KEYBOARD) {
                                // The first keyboard column is a hard edge; nothing wraps to the
                                // previous row.
                                if (getColFromIndex(currentKeyboardRows, selectedKeyIndex) > 0) selectedKeyIndex--
                            } else {
                                // Verifica si está en la primera columna para saltar al teclado
                                if (selectedSeriesIndex % 5 == 0) {
                                    // Indices 0, 5, 10… start grid rows, so moving left from them
                                    // returns to the keyboard, which keeps its previous key
                                    // highlighted.
                                    currentFocusArea = SearchFocusArea.KEYBOARD
                                } else if (selectedSeriesIndex > 0) {
                                    selectedSeriesIndex--
                                }
                            }
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // `selectedKeyIndex` indexes `flatKeys` directly, so it must stay
                            // within the current layout's size; the layout switches reset it to 0
                            // for this reason.
                            if (currentFocusArea == SearchFocusArea.KEYBOARD) handleKeyPress(flatKeys[selectedKeyIndex])
                            else handleSeriesSelection(selectedSeriesIndex, true)
                            true
                        }
                        Key.Back, Key.Escape -> { onBackClick(); true }
                        else -> false
                    }
                } else false
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header shows the typed query in place of the placeholder title once anything has
            // been typed.
            BannerHeaderWithBack(if (searchQuery.isEmpty()) "Buscar Serie" else searchQuery, onBackClick)

            Row(modifier = Modifier.fillMaxSize().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {

                // Teclado
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Índice plano de la tecla dentro del teclado actual
                    var keyIndex = 0
                    // `keyIndex` counts keys in the same row-major order as `flatKeys`, so a
                    // tapped key and a D-pad selection refer to the same index.
                    currentKeyboardRows.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { key ->
                                val index = keyIndex
                                val isFocused = currentFocusArea == SearchFocusArea.KEYBOARD && selectedKeyIndex == index
                                // A tap also moves the keyboard highlight and area there before
                                // pressing the key, so D-pad navigation continues from the tapped
                                // key.
                                KeyboardKey(key, isFocused) {
                                    selectedKeyIndex = index
                                    currentFocusArea = SearchFocusArea.KEYBOARD
                                    handleKeyPress(key)
                                }
                                keyIndex++
                            }
                        }
                    }
                }

                // Grid de series (5 columnas)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                    if (filteredSeries.isNotEmpty()) {
                        // The selection can point past a list that a new query has shortened;
                        // clamping keeps the header valid, e.g. index 14 with 3 results shows the
                        // third series as "3 / 3".
                        val safeIndex = selectedSeriesIndex.coerceIn(0, filteredSeries.lastIndex)
                        val currentSeries = filteredSeries[safeIndex]

                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(Color(0xFFF5F5F5))
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Agregado: ${currentSeries.fecha}", fontSize = 12.sp)
                            // The 1-based position of the selected poster out of the total number
                            // of results.
                            Text("${safeIndex + 1} / ${filteredSeries.size}", fontWeight = FontWeight.Bold)
                        }
                    }

                    // 5 columnas con separación de 16dp
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(5),
                        modifier = Modifier.fillMaxSize().padding(top = 10.dp),
                        state = seriesGridState,
                        contentPadding = PaddingValues(bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The grid index matches `selectedSeriesIndex`, so the five-column
                        // arithmetic in the key handler maps onto the rows drawn here.
                        itemsIndexed(filteredSeries) { index, series ->
                            val isCardFocused = selectedSeriesIndex == index && currentFocusArea == SearchFocusArea.MOVIES

                            // Tapping a poster opens its details at once, without first moving the
                            // highlight.
                            SearchSeriesPosterCard(
                                series = series,
                                isFocused = isCardFocused,
                                onClick = { handleSeriesSelection(index, true) }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Póster de serie con borde azul al enfocarse y gris en reposo
@Composable
fun SearchSeriesPosterCard(
    series: Series,
    isFocused: Boolean,
    onClick: () -> Unit
) {
    // The grid cell sets the width, and the 0.67 ratio sets the height to width / 0.67, so a 150
    // dp wide cell gives a poster about 224 dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.67f)
    ) {
        // Crop fills the frame at the cost of trimming the image; focus raises the shadow from 4
        // dp to 12 dp and thickens the border from 2 dp to 4 dp, and every layer uses the same 8
        // dp rounded shape.
        AsyncImage(
            model = series.poster,
            contentDescription = series.titulo_latino,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .shadow(if (isFocused) 12.dp else 4.dp, RoundedCornerShape(8.dp))
                .then(
                    if (isFocused) {
                        Modifier.border(4.dp, Color(0xFF0000FF), RoundedCornerShape(8.dp))
                    } else {
                        Modifier.border(2.dp, Color(0xFF666666), RoundedCornerShape(8.dp))
                    }
                )
                .clickable(onClick = onClick)
        )
    }
}
