/*
 * Shows series grouped into an A-Z index on a TV-style screen: titles from all categories are
 * merged, duplicates dropped, and bucketed into "0-9" and letter groups. The left list tracks a
 * selected group that D-pad or W/S keys move, and the right side shows a poster from that group.
 * Opening a group swaps the whole screen for SeriesCategoryGridScreen until its back action clears
 * the open-group state. Because selection state is remembered above that early return, the list
 * comes back on the same group.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.SeriesCategory
import kotlinx.coroutines.launch

@Composable
fun AlphabeticalSeriesScreen(
    allCategories: List<SeriesCategory>,
    onBackClick: () -> Unit
) {
    // Position in alphabeticalCategories, not a fixed letter. It stays within 0..size-1 because
    // the key handlers clamp it.
    val selectedIndex = remember { mutableStateOf(0) }
    // Both this flag and selectedAlphabetCategory must be set for the group view to replace the
    // list.
    val showLetterSeries = remember { mutableStateOf(false) }
    val selectedAlphabetCategory = remember { mutableStateOf<AlphabeticalSeriesCategory?>(null) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    
    // Rebuilt only when allCategories changes. Titles are compared after trimming and uppercasing,
    // and the first occurrence wins. For example, "Friends" in one category and " friends" in
    // another leave a single entry.
    val allSeries = remember(allCategories) {
        allCategories.flatMap { it.contenido }
            .distinctBy { it.titulo_latino.trim().uppercase() }
    }

    // Holds "0-9" first, then letters in A-Z order, with empty buckets left out. If the series
    // start only with digits, B and D, the indices 0, 1 and 2 map to "0-9", "B" and "D". A title
    // whose key starts with neither a digit nor A-Z lands in no bucket.
    val alphabeticalCategories = remember(allSeries) {
        val categories = mutableListOf<AlphabeticalSeriesCategory>()
        
        // The first character of alphabetKey is tested: leading whitespace and punctuation are
        // skipped and accents dropped, as on the movies' A-Z screen.
        val numericSeries = allSeries.filter { alphabetKey(it.titulo_latino).firstOrNull()?.isDigit() == true }
        if (numericSeries.isNotEmpty()) {
            // Each bucket is sorted by the raw titulo_latino, not by the key used to bucket it.
            categories.add(AlphabeticalSeriesCategory("0-9", numericSeries.sortedBy { it.titulo_latino }))
        }
        
        // Filters the whole merged list once per letter, so each series is tested 26 times.
        for (letter in 'A'..'Z') {
            val seriesWithLetter = allSeries.filter { 
                alphabetKey(it.titulo_latino).startsWith(letter.toString()) 
            }.sortedBy { it.titulo_latino }
            
            if (seriesWithLetter.isNotEmpty()) {
                categories.add(AlphabeticalSeriesCategory(letter.toString(), seriesWithLetter))
            }
        }
        
        categories
    }
    
    // Opens a group only when it is already selected or when forceOpen is set; otherwise the call
    // just moves the selection. With index 2 selected, a click on 5 selects 5, and a second click
    // on 5 opens it. The size check means an out-of-range index opens nothing.
    fun handleSelection(index: Int, forceOpen: Boolean = false) {
        if (selectedIndex.value == index || forceOpen) {
            if (index < alphabeticalCategories.size) {
                selectedAlphabetCategory.value = alphabeticalCategories[index]
                showLetterSeries.value = true
            }
        } else {
            selectedIndex.value = index
        }
    }
    
    // Restarts on each selection change and scrolls the list so that the selected row is brought
    // into view.
    LaunchedEffect(selectedIndex.value) {
        coroutineScope.launch {
            listState.animateScrollToItem(selectedIndex.value)
        }
    }
    
    // If a letter is selected, show the series list for that letter
    if (showLetterSeries.value && selectedAlphabetCategory.value != null) {
        // Wraps the chosen bucket in a SeriesCategory so the existing grid screen can show it. The
        // key is built as "letter_" plus the letter, and the title as "Letra" plus the letter.
        val letterCategory = SeriesCategory(
            cve = "letter_${selectedAlphabetCategory.value!!.letter}",
            nombre = "Letra ${selectedAlphabetCategory.value!!.letter}",
            contenido = selectedAlphabetCategory.value!!.series
        )
        SeriesCategoryGridScreen(
            category = letterCategory,
            onBackClick = {
                showLetterSeries.value = false
                selectedAlphabetCategory.value = null
            }
        )
        // Returns before the list UI is composed, so the focus effect below leaves composition
        // while the group is open.
        return
    }
    
    // Focus is requested each time the list is shown, so key events reach this Box without an
    // initial click.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                var handled = false
                // Only KeyDown is acted on. Key-up events and unlisted keys return false, so they
                // pass on to other handlers.
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        Key.DirectionDown, Key.S -> {
                            // Stops at the last group. The event is still marked handled, so
                            // pressing past either end does not move focus elsewhere.
                            if (selectedIndex.value < alphabeticalCategories.size - 1) selectedIndex.value++
                            handled = true
                        }
                        Key.DirectionUp,Key.W -> {
                            if (selectedIndex.value > 0) selectedIndex.value--
                            handled = true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // Opens the selected group straight away, without the select-then-open
                            // step that clicks use.
                            handleSelection(selectedIndex.value, forceOpen = true)
                            handled = true
                        }
                        Key.Back, Key.Escape -> {
                            onBackClick()
                            handled = true
                        }
                    }
                }
                handled
            },
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            BannerHeaderWithBack(
                title = "Series A-Z",
                onBackClick = onBackClick
            )
            
            // Covers an empty source and also the case where no title maps to a digit or A-Z.
            if (alphabeticalCategories.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "No hay series disponibles", fontSize = 24.sp)
                }
            } else {
                Row(modifier = Modifier.fillMaxSize().padding(vertical = 30.dp)) {
                    // Left side - Alphabetical list
                    LazyColumn(
                        modifier = Modifier
                            .weight(0.4f)
                            .fillMaxHeight()
                            .padding(start = 120.dp, end = 40.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // A click goes through the two-step rule in handleSelection: the first
                        // click selects and the second opens.
                        itemsIndexed(alphabeticalCategories) { index, category ->
                            AlphabeticalListItem(
                                letter = category.letter,
                                count = category.series.size,
                                selected = selectedIndex.value == index,
                                onClick = { handleSelection(index) }
                            )
                        }
                    }
                    
                    // Right side - Optional Poster
                    Box(
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxHeight()
                            .padding(end = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Guards the index read below against an empty list.
                        if (alphabeticalCategories.isNotEmpty() && selectedIndex.value < alphabeticalCategories.size) {
                            val currentCategory = alphabeticalCategories[selectedIndex.value]
                            if (currentCategory.series.isNotEmpty()) {
                                val letter = currentCategory.letter
                                // Drawn again whenever this block recomposes, such as on each
                                // selection change, so the poster shown can differ each time.
                                val randomSeries = currentCategory.series.random()
                                // Placeholder movie that only carries the poster of a random series
                                val dummyMovie = Movie(
                                    "",
                                    "",
                                    "",
                                    randomSeries.poster,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    0,
                                    "",
                                    "",
                                    emptyList()
                                )
                                
                                // Clicking the preview opens the selected group at once.
                                AlphabeticalPreviewCard(
                                    letter,
                                    dummyMovie,
                                    { handleSelection(selectedIndex.value, forceOpen = true) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
