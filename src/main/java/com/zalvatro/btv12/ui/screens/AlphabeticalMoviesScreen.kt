/*
 * Lets a viewer browse every movie by its first letter on a remote-driven screen. Movies from all
 * categories are merged, deduplicated by title, and split into a "0-9" bucket plus one bucket per
 * letter A-Z, with empty buckets dropped. A list on the left and a poster preview on the right
 * share selectedIndex, which the keys, clicks and auto-scroll all read or change. Opening a bucket
 * sets selectedAlphabetCategory and showLetterMovies, which swaps the whole screen for
 * MoviesCategoryGridScreen until its back action clears both.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieCategory
import kotlinx.coroutines.launch
import java.text.Normalizer

/**
 * One bucket of the list: letter is both the row label and the big preview text, and movies is
 * already sorted and never empty when built by AlphabeticalMoviesScreen.
 */
data class AlphabeticalCategory(val letter: String, val movies: List<Movie>)

// The title as its bucket reads it: opening spaces and punctuation skipped, accents dropped and
// uppercased, so "¿Él?" goes under "E" and " 7 Días" under "0-9".
fun alphabetKey(title: String): String =
    Normalizer.normalize(title.trimStart { !it.isLetterOrDigit() }, Normalizer.Form.NFD).uppercase()

/**
 * All state lives here and is shared by the key handler, the list rows and the preview card, so
 * any of them can move the selection or open a bucket.
 */
@Composable
fun AlphabeticalMoviesScreen(
    allCategories: List<MovieCategory>, // All movie categories
    onBackClick: () -> Unit
) {
    // Index into alphabeticalCategories, not a letter. It starts at 0, which is "0-9" when any
    // title starts with a digit and otherwise the first letter that has movies.
    var selectedIndex by remember { mutableStateOf(0) }
    var showLetterMovies by remember { mutableStateOf(false) }
    var selectedAlphabetCategory by remember { mutableStateOf<AlphabeticalCategory?>(null) }
    // Needed because the Box only receives key events once it holds focus.
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Get all unique movies from all categories, deduplicated by title
    val uniqueMovies = remember(allCategories) {
        // Get all movies and deduplicate by titulo_latino
        val allMovies = allCategories.flatMap { it.contenido }
        // mutableMapOf keeps insertion order, so the first movie seen for a title wins and the
        // result follows category order, then each category's content order.
        val uniqueMoviesMap = mutableMapOf<String, Movie>()
        
        // Keep only one movie per unique title
        allMovies.forEach { movie ->
            val normalizedTitle = movie.titulo_latino.trim().uppercase()
            // The key is the trimmed, uppercased title only. "Matrix " and "MATRIX" in two
            // categories collapse to whichever came first, while "Él" and "El" stay separate
            // because accents are kept here.
            if (!uniqueMoviesMap.containsKey(normalizedTitle)) {
                uniqueMoviesMap[normalizedTitle] = movie
            }
        }
        
        uniqueMoviesMap.values.toList()
    }

    // Organize movies by alphabet using unique movies
    val alphabeticalCategories = remember(uniqueMovies) {
        // Rebuilt only when uniqueMovies changes, so alphabetKey is not rerun on every
        // recomposition.
        val categories = mutableListOf<AlphabeticalCategory>()
        
        // Add category for numbers (0-9) first
        val numberMovies = uniqueMovies.filter { movie ->
            alphabetKey(movie.titulo_latino).firstOrNull()?.isDigit() == true
        }.sortedBy { it.titulo_latino }
        
        // Each bucket is sorted by the raw title with String's natural order, which is
        // case-sensitive and includes any opening punctuation, so the order inside a bucket can
        // differ from the key used to place it.
        if (numberMovies.isNotEmpty()) {
            // "0-9" sits ahead of the letters. Membership is decided by the first character of
            // alphabetKey.
            categories.add(AlphabeticalCategory("0-9", numberMovies))
        }
        
        // Add A-Z categories
        for (letter in 'A'..'Z') {
            // Leading spaces and punctuation are skipped and accents dropped, so "Ángel" is
            // listed under "A".
            val moviesForLetter = uniqueMovies.filter { movie ->
                alphabetKey(movie.titulo_latino).startsWith(letter.toString())
            }.sortedBy { it.titulo_latino }
            
            // A title whose key starts with neither a digit nor A-Z, such as an empty title or one
            // in another script, matches no bucket and is not listed. Titles with opening accents
            // still land under their base letter because NFD splits off the accent mark.
            if (moviesForLetter.isNotEmpty()) {
                categories.add(AlphabeticalCategory(letter.toString(), moviesForLetter))
            }
        }
        
        categories
    }

    // A press on an unselected index only selects it; a press on the selected one (or a forced one) opens it
    fun handleSelection(index: Int, force: Boolean = false) {
        // Clicking a row that is not highlighted only moves the highlight, so it takes two clicks
        // to open it. Enter and the preview card pass force to open at once.
        if (selectedIndex != index && !force) {
            selectedIndex = index
            return
        }
        // Guards against a stale index after alphabeticalCategories shrinks. Out-of-range calls do
        // nothing.
        if (index < alphabeticalCategories.size) {
            selectedAlphabetCategory = alphabeticalCategories[index]
            showLetterMovies = true
        }
    }

    // Auto-scroll to keep selected item centered
    LaunchedEffect(selectedIndex) {
        // The scroll runs in the screen's remembered scope rather than the effect's own. The
        // offset places the row roughly in the middle. With an 800 px viewport the offset is 800/2
        // - 120/2 = 340, passed as -340, which puts the item 340 px below the top of the list.
        coroutineScope.launch {
            val viewportHeight = listState.layoutInfo.viewportSize.height.toFloat()
            // This is a fixed pixel figure used only for the centering math, not the rows'
            // measured height.
            val itemHeight = 120f
            val desiredCenterOffset = (viewportHeight / 2f) - (itemHeight / 2f)
            listState.animateScrollToItem(
                index = selectedIndex,
                scrollOffset = -desiredCenterOffset.toInt()
            )
        }
    }

    // Check if we should show letter movies
    if (showLetterMovies && selectedAlphabetCategory != null) {
        // The null check on the line above makes the !! hold.
        val selectedCategory = selectedAlphabetCategory!! 
        // The bucket is wrapped in a synthetic MovieCategory whose cve and nombre are built from
        // the letter. The grid then shows only that bucket's movies.
        MoviesCategoryGridScreen(
            category = MovieCategory(
                cve = "letter_${selectedCategory.letter}",
                nombre = "Letra ${selectedCategory.letter}",
                contenido = selectedCategory.movies
            ),
            onBackClick = {
                showLetterMovies = false
                selectedAlphabetCategory = null
            }
        )
        // selectedIndex is kept, so the same row stays highlighted when the grid closes.
        return
    }

    // Auto-focus when the screen loads, and again each time the grid closes
    LaunchedEffect(Unit) {
        // Runs each time this branch enters composition, including after the grid closes, because
        // the early return removed it from composition meanwhile. listState is remembered above
        // the return, so the scroll position survives.
        focusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White) // Fondo blanco
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                when {
                    // Down and S behave alike, as do Up and W. Both pairs clamp at the ends
                    // instead of wrapping, and return true even when nothing moves so the event is
                    // still consumed.
                    keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionDown -> {
                        if (selectedIndex < alphabeticalCategories.size - 1) {
                            selectedIndex++
                        }
                        true
                    }
                    keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp -> {
                        if (selectedIndex > 0) {
                            selectedIndex--
                        }
                        true
                    }
                    keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.S -> {
                        if (selectedIndex < alphabeticalCategories.size - 1) {
                            selectedIndex++
                        }
                        true
                    }
                    keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.W -> {
                        if (selectedIndex > 0) {
                            selectedIndex--
                        }
                        true
                    }
                    // Enter, NumPadEnter and the D-pad center key open the highlighted bucket
                    // directly through force.
                    keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter || keyEvent.key == Key.DirectionCenter) -> {
                        handleSelection(selectedIndex, force = true)
                        true
                    }
                    // Back and Escape leave the screen through the caller. Any other key returns
                    // false so it can reach other handlers.
                    keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.Back || keyEvent.key == Key.Escape) -> {
                        onBackClick()
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header con banner
            BannerHeaderWithBack(
                title = "A-Z",
                onBackClick = onBackClick
            )

            // This branch shows when no title produced any bucket, including when allCategories is
            // empty.
            if (alphabeticalCategories.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No hay películas disponibles",
                        fontSize = 24.sp
                    )
                }
            } else {
                // Layout horizontal con lista lateral y preview
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 0.dp, vertical = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp), // Sin espacio en medio
                    verticalAlignment = Alignment.Top // Alinear hacia arriba
                ) {
                    // Left side - Alphabetical list
                    LazyColumn(
                        modifier = Modifier
                            .weight(0.4f) // 40% width
                            .fillMaxHeight()
                            .padding(start = 120.dp, top = 0.dp, end = 40.dp, bottom = 0.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Letter categories
                        itemsIndexed(alphabeticalCategories) { index, category ->
                            AlphabeticalListItem(
                                letter = category.letter,
                                count = category.movies.size,
                                selected = index == selectedIndex,
                                onClick = { handleSelection(index) }
                            )
                        }
                    }
                    
                    // Right side - Preview area
                    Box(
                        modifier = Modifier
                            .weight(0.6f) // 60% width
                            .fillMaxHeight()
                            .padding(start = 0.dp, top = 0.dp, end = 40.dp, bottom = 0.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Show preview of selected letter category
                        if (alphabeticalCategories.isNotEmpty() && selectedIndex < alphabeticalCategories.size) {
                            // The bounds check above keeps this index valid even if the bucket
                            // list shrank.
                            val currentCategory = alphabeticalCategories[selectedIndex]
                            // random() throws on an empty list, so this guard must stay even
                            // though built buckets are never empty.
                            if (currentCategory.movies.isNotEmpty()) {
                                // The movie is picked again every time this block recomposes, so
                                // the preview poster can change as the selection moves.
                                val randomMovie = currentCategory.movies.random()
                                AlphabeticalPreviewCard(
                                    letter = currentCategory.letter,
                                    randomMovie = randomMovie,
                                    onClick = { handleSelection(selectedIndex, force = true) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AlphabeticalListItem(
    letter: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Each row is 48 dp tall. The grey fill and its rounded corners appear only on the selected
    // row, and the padding applied after clickable keeps the whole row area clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(
                if (selected) Color(0xFFB0B0B0) else Color.Transparent, // Gris cuando seleccionado
                RoundedCornerShape(if (selected) 8.dp else 0.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = letter,
                color = if (selected) Color.White else Color(0xFF666666), // Texto blanco cuando seleccionado
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            
            // Shows how many deduplicated movies are in the bucket.
            Text(
                text = "$count",
                color = if (selected) Color.White else Color(0xFF999999), // Número blanco cuando seleccionado
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

@Composable
fun AlphabeticalPreviewCard(
    letter: String,
    randomMovie: Movie,
    onClick: () -> Unit
) {
    // The card's height is 95% of the preview area, and its width comes from the 0.65 aspect
    // ratio, so a 600 dp height gives a 390 dp width. clip comes before clickable so the press
    // ripple keeps the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxHeight(0.95f)
            .aspectRatio(0.65f)  // Proporción de poster vertical
            .clip(RoundedCornerShape(16.dp))  // Bordes redondeados
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // The poster, the 40% black overlay and the centered letter are stacked in that order, so
        // the letter is drawn over the darkened image.
        AsyncImage(
            model = randomMovie.poster,
            contentDescription = "Categoría $letter",
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(16.dp),
                    spotColor = Color(0x40000000)
                )
                .border(
                    width = 6.dp,
                    color = Color(0xFF666666),
                    shape = RoundedCornerShape(16.dp)
                ),
            contentScale = ContentScale.Crop
        )
        
        // Overlay semi-transparente
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
        )
        
        // Letra centrada sobre la imagen
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The gold letter gets a black shadow offset 4 px right and 4 px down, so it stays
            // readable on a bright poster.
            Text(
                text = letter,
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
