/*
 * Builds the TV-style series browser: a left-hand menu of five fixed entries followed by the view
 * model's categories, a preview panel on the right, and full-screen sub-screens that replace the
 * menu while one of the show flags is set. Input arrives as key events on a focused Box or as
 * taps, and both go through handleCategorySelection, which either moves the cursor or opens the
 * chosen entry. SeriesCategoryGridScreen shows any SeriesCategory as a five-column poster grid and
 * swaps itself for SeriesDetailsScreen when a poster is opened. The remaining composables draw the
 * poster card and the two kinds of preview card. Each screen keeps its cursor and show flags in
 * remembered state declared before its early returns, so closing a sub-screen brings back the
 * previous cursor position.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalvatro.btv12.R
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.data.model.SeriesCategory
import com.zalvatro.btv12.ui.viewmodel.SeriesViewModel
import com.zalvatro.btv12.utils.WatchProgressManager
import kotlinx.coroutines.launch
import kotlin.random.Random

// PANTALLA PRINCIPAL DE SERIES
@Composable
fun SeriesScreen(
    onBackClick: () -> Unit,
    model: SeriesViewModel = viewModel()
) {
    // The three view-model streams are read as Compose state, so a change in any of them (for
    // example, categories arriving after a load) recomposes the whole screen.
    val categories by model.categories.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()

    // Menu position: 0–4 are the fixed entries, and 5 and above are categories, offset by
    // specialCategories.size. It is remembered before the early returns below, so it survives
    // while a sub-screen is shown and the cursor comes back where it was.
    var selectedIndex by remember { mutableStateOf(0) }
    // The show flags below are set one at a time by handleCategorySelection. Once a flag is set,
    // the menu is no longer composed, so no second flag can be set until the sub-screen's back
    // lambda clears the first one.
    var showCategoryGrid by remember { mutableStateOf(false) }
    var selectedCategory by remember { mutableStateOf<SeriesCategory?>(null) }
    var showAllSeries by remember { mutableStateOf(false) }
    var showContinueWatching by remember { mutableStateOf(false) }
    var showSearchScreen by remember { mutableStateOf(false) }
    var showAlphabeticalScreen by remember { mutableStateOf(false) }
    var showYearScreen by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // The order of these labels must match the index cases in handleCategorySelection and in the
    // preview panel's when. Both dispatch on positions 0–4, not on the text.
    val specialCategories = listOf(
        "Todas",
        "Buscar Serie",
        "Continuar Viendo",
        "A-Z",
        "Por A\u00f1o"
    )

    // With three categories, the menu has 5 + 3 = 8 entries, at positions 0–7. The key handler
    // uses this as the upper bound for the cursor.
    val totalMenuItems = specialCategories.size + categories.size

    // A first selection only moves the cursor; selecting the same entry again (or forcing) opens it
    fun handleCategorySelection(index: Int, forceAction: Boolean = false) {
        // Example: with the cursor on 2, a tap on entry 4 only moves the cursor to 4. A second tap
        // on 4 (or Enter, which forces) opens the year screen.
        if (selectedIndex != index && !forceAction) {
            selectedIndex = index
            return
        }
        when (index) {
            0 -> showAllSeries = true
            1 -> showSearchScreen = true
            2 -> showContinueWatching = true
            3 -> showAlphabeticalScreen = true
            4 -> showYearScreen = true
            else -> {
                // Positions at or past the fixed entries map to categories. The size check skips
                // the action if the category list has shrunk below the cursor, for example after a
                // reload with fewer categories.
                if (index >= specialCategories.size) {
                    val categoryIndex = index - specialCategories.size
                    if (categoryIndex < categories.size) {
                        selectedCategory = categories[categoryIndex]
                        showCategoryGrid = true
                    }
                }
            }
        }
    }

    // Restarts each time the cursor moves. Because the LazyColumn lists the fixed entries first
    // and then the categories in order, the item index to scroll to is the menu position itself.
    LaunchedEffect(selectedIndex) {
        coroutineScope.launch {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    when {
        // The first flag that is true wins. Each branch draws only its sub-screen and returns, so
        // the menu Box and its key handler are not composed, and the lambda passed in clears the
        // flag to bring the menu back.
        showSearchScreen -> {
            SearchSeriesScreen(
                categories,
                { showSearchScreen = false }
            )
            return
        }

        showAlphabeticalScreen -> {
            AlphabeticalSeriesScreen(
                categories,
                { showAlphabeticalScreen = false }
            )
            return
        }

        showYearScreen -> {
            YearSeriesScreen(
                categories,
                { showYearScreen = false }
            )
            return
        }

        showContinueWatching -> {
            // Progress is read from WatchProgressManager each time this branch composes. The
            // result is a list of pairs, of which only the second element of each is kept and
            // passed on as the grid's series.
            val continueWatchingSeries = WatchProgressManager.getContinueWatchingSeriesWithEpisodes(context)
            val seriesInProgress = continueWatchingSeries.map { it.second }
            // The in-progress list is wrapped in a SeriesCategory built on the spot, so the same
            // grid screen can show it.
            SeriesCategoryGridScreen(
                category = SeriesCategory(
                    "continue",
                    "Continuar Viendo",
                    seriesInProgress
                ),
                onBackClick = { showContinueWatching = false }
            )
            return
        }

        showAllSeries -> {
            // Merges every category's contents and keeps the first series for each title, compared
            // after trimming and upper-casing. For example, "Lost " and "LOST" count as one entry,
            // and the first one met in category order is kept.
            val allSeries = categories.flatMap { it.contenido }.distinctBy { it.titulo_latino.trim().uppercase() }
            SeriesCategoryGridScreen(
                category = SeriesCategory(
                    "all",
                    "Todas las Series",
                    allSeries
                ),
                onBackClick = { showAllSeries = false }
            )
            return
        }

        // The null check in this condition is what lets the !! below hold. The back lambda clears
        // both values, so the next opening starts from a fresh selection.
        showCategoryGrid && selectedCategory != null -> {
            SeriesCategoryGridScreen(
                category = selectedCategory!!,
                onBackClick = {
                    showCategoryGrid = false
                    selectedCategory = null
                }
            )
            return
        }
    }

    // Placed after the early returns, so it runs again whenever a sub-screen closes and the menu
    // comes back, and the key handler gets focus back.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // This Box takes focus and receives the remote's keys. Arrow keys and WASD move the cursor,
    // the confirm keys open the current entry, and Back or Escape leave the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Only KeyDown is handled. Returning true consumes the event, and key-up
                    // events and unlisted keys return false so they can pass on.
                    when (event.key) {
                        // Up and Down jump 5 entries at a time; Left and Right step one. Down and
                        // Right are both bounded by totalMenuItems.
                        Key.DirectionDown, Key.S -> {
                            // Example with 8 entries: from 2, Down moves to 7 because 7 < 8. From
                            // 4, Down would give 9, so the cursor stays where it is.
                            if (selectedIndex + 5 < totalMenuItems) selectedIndex += 5
                            true
                        }

                        Key.DirectionUp, Key.W -> {
                            if (selectedIndex - 5 >= 0) selectedIndex -= 5
                            true
                        }

                        Key.DirectionRight, Key.D -> {
                            if (selectedIndex < totalMenuItems - 1) selectedIndex++
                            true
                        }

                        Key.DirectionLeft, Key.A -> {
                            if (selectedIndex > 0) selectedIndex--
                            true
                        }

                        // The confirm keys always force the action, so they open the current entry
                        // without a second press.
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            handleCategorySelection(selectedIndex, forceAction = true)
                            true
                        }

                        // This handler only exists while the menu is shown. Sub-screens handle
                        // Back themselves through the lambdas given to them.
                        Key.Back, Key.Escape -> {
                            onBackClick()
                            true
                        }

                        else -> false
                    }
                } else false
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            BannerHeaderWithBack(
                "Series",
                onBackClick
            )

            // Loading takes priority over an error, and an error over the menu. The menu and
            // preview are drawn only when neither is set.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(80.dp),
                        color = Color(0xFF1565C0),
                        strokeWidth = 6.dp
                    )
                }
            } else if (error != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Error: $error",
                        color = Color.Red,
                        fontSize = 24.sp
                    )
                }
            } else {
                // The list takes 40% of the width and the preview panel takes 60%, through the
                // weights below.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .weight(0.4f)
                            .fillMaxHeight()
                            .padding(start = 120.dp, end = 40.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The fixed entries come first and the categories follow with their own
                        // itemsIndexed. A tap here does not force, so the first tap only selects
                        // an entry.
                        itemsIndexed(specialCategories) { index, nombre ->
                            val isSelected = selectedIndex == index
                            Text(
                                text = nombre,
                                color = if (isSelected) Color.White else Color.Black,
                                fontSize = 22.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (isSelected) Color(0xFF1565C0) else Color.Transparent,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { handleCategorySelection(index) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            )
                        }

                        // The category's own index is shifted past the fixed entries. For example,
                        // the third category (index 2) is at menu position 5 + 2 = 7.
                        itemsIndexed(categories) { index, category ->
                            val menuIndex = specialCategories.size + index
                            val isSelected = selectedIndex == menuIndex
                            Text(
                                text = category.nombre,
                                color = if (isSelected) Color.White else Color.Black,
                                fontSize = 22.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (isSelected) Color(0xFF1565C0) else Color.Transparent,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { handleCategorySelection(menuIndex) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            )
                        }
                    }

                    Box(
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxHeight()
                            .padding(end = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The preview follows the cursor, not the opened screen. Clicking the
                        // preview card always forces the action, so it opens the entry at once.
                        when (selectedIndex) {
                            0 -> CategoryPreviewWithImage(R.drawable.todas, "Todas", { handleCategorySelection(0, true) })
                            1 -> CategoryPreviewWithImage(R.drawable.buscar, "Buscar Serie", { handleCategorySelection(1, true) })
                            2 -> CategoryPreviewWithImage(R.drawable.todas, "Continuar Viendo", { handleCategorySelection(2, true) })
                            3 -> CategoryPreviewWithImage(R.drawable.az, "A-Z", { handleCategorySelection(3, true) })
                            4 -> CategoryPreviewWithImage(R.drawable.anio, "Por A\u00f1o", { handleCategorySelection(4, true) })
                            else -> {
                                if (selectedIndex >= specialCategories.size && categories.isNotEmpty()) {
                                    val categoryIndex = selectedIndex - specialCategories.size
                                    if (categoryIndex < categories.size) {
                                        val currentCategory = categories[categoryIndex]
                                        if (currentCategory.contenido.isNotEmpty()) {
                                            // The poster is drawn from the category at composition
                                            // time and is not remembered, so a new one is picked
                                            // each time this branch recomposes. A category with no
                                            // series shows no preview card.
                                            val randomSeries = currentCategory.contenido.random(Random)
                                            SeriesPreviewWithRandomPoster(
                                                categoryName = currentCategory.nombre,
                                                randomSeries = randomSeries,
                                                onClick = { handleCategorySelection(selectedIndex, true) }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// PANTALLA DE GRID DE SERIES
@Composable
fun SeriesCategoryGridScreen(
    category: SeriesCategory,
    onBackClick: () -> Unit
) {
    // The grid cursor indexes category.contenido directly. Like the menu's state, it is declared
    // before the early return, so it keeps its value while the details screen is open.
    var selectedIndex by remember { mutableStateOf(0) }
    var showSeriesDetails by remember { mutableStateOf(false) }
    var selectedSeries by remember { mutableStateOf<Series?>(null) }
    val focusRequester = remember { FocusRequester() }
    val gridState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // A first selection only moves the cursor; selecting the same poster again (or forcing) opens its details
    fun handleSeriesSelection(index: Int, forceAction: Boolean = false) {
        // Only the confirm keys call this, always forcing; grid taps open details directly.
        if (selectedIndex != index && !forceAction) {
            selectedIndex = index
            return
        }
        // The bounds check skips opening when the index is outside the list, for example when the
        // list is empty.
        if (index < category.contenido.size) {
            selectedSeries = category.contenido[index]
            showSeriesDetails = true
        }
    }

    // The details screen replaces the grid. Its back lambda clears both values, which brings back
    // the grid with the same cursor.
    if (showSeriesDetails && selectedSeries != null) {
        SeriesDetailsScreen(
            selectedSeries!!,
            {
                showSeriesDetails = false
                selectedSeries = null
            }
        )
        return
    }

    // As in the menu, this effect sits after the early return, so it runs again when the details
    // screen closes and the grid's key handler gets focus back.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Grid items are the series in list order, so the cursor is also the item index to scroll to.
    // Because this effect is also placed after the early return, the grid scrolls back to the
    // cursor when the details screen closes.
    LaunchedEffect(selectedIndex) {
        coroutineScope.launch {
            gridState.animateScrollToItem(selectedIndex)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE8E8E8))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // A step of 5 equals the grid's five fixed columns, so Up and Down move
                        // one row. Example with 12 series: from 6, Down moves to 11. From 8, Down
                        // would give 13, so the cursor stays.
                        Key.DirectionDown, Key.S -> {
                            if (selectedIndex + 5 < category.contenido.size) selectedIndex += 5
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            if (selectedIndex - 5 >= 0) selectedIndex -= 5
                            true
                        }
                        Key.DirectionRight, Key.D -> {
                            // Left and Right step through the flat list, so they continue across
                            // row ends. For example, Left from 5 (the start of the second row)
                            // moves to 4 (the end of the first row). With an empty list, neither
                            // key moves the cursor from 0.
                            if (selectedIndex < category.contenido.size - 1) selectedIndex++
                            true
                        }
                        Key.DirectionLeft, Key.A -> {
                            if (selectedIndex > 0) selectedIndex--
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            handleSeriesSelection(selectedIndex, forceAction = true)
                            true
                        }
                        Key.Back, Key.Escape -> {
                            onBackClick()
                            true
                        }
                        else -> false
                    }
                } else false
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // BANNER CON TÍTULO DEL PÓSTER Y FLECHA DE VOLVER
            if (category.contenido.isNotEmpty()) {
                // The key bounds keep the cursor inside a non-empty list. The banner shows the
                // selected series' title and year instead of the category name.
                val series = category.contenido[selectedIndex]
                BannerHeaderWithBack(
                    "${series.titulo_latino} (${series.anio})",
                    onBackClick
                )
            } else {
                BannerHeaderWithBack(
                    category.nombre,
                    onBackClick
                )
            }

            // HEADER DE ESTADO
            if (category.contenido.isNotEmpty()) {
                val series = category.contenido[selectedIndex]
                val fechaFormateada = formatDateToSpanish(series.fecha)
                // Progress is looked up by the series' titulo_latino each time the header
                // composes. No result leaves the progress line out.
                val watchProgress = WatchProgressManager.getSeriesProgress(context, series.titulo_latino)

                // The zero check avoids dividing by a zero duration. Example: a position of 1350
                // against a duration of 2700 gives 50, shown as "T2E5 (50%)" for season 2, episode
                // 5. The conversion with toInt() truncates, so 49.9 shows as 49.
                val progressPercentage = if (watchProgress != null && watchProgress.episodeDuration > 0) {
                    val episodePercentage = (watchProgress.currentPosition.toFloat() / watchProgress.episodeDuration.toFloat() * 100).toInt()
                    "T${watchProgress.currentSeason}E${watchProgress.currentEpisode} ($episodePercentage%)"
                } else {
                    ""
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5))
                        .padding(horizontal = 40.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "Elemento Agregado:",
                            color = Color(0xFF999999),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal
                        )

                        Text(
                            text = fechaFormateada,
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )

                        if (progressPercentage.isNotEmpty()) {
                            Text(
                                text = "Progreso: $progressPercentage",
                                color = Color(0xFF0099FF),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // The counter is one-based: a cursor at 0 shows "1 / N".
                    Text(
                        text = "${selectedIndex + 1} / ${category.contenido.size}",
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // With no series, only this message is drawn. Back still works, because the Box's key
            // handler stays active.
            if (category.contenido.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.padding(32.dp)
                    ) {
                        Text("🎬", fontSize = 72.sp)
                        Text(
                            "No hay series en\n'${category.nombre}'",
                            color = Color(0xFF666666),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            "Presiona BACK para volver",
                            color = Color(0xFF999999),
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // The column count here must stay equal to the step of 5 used by Up and Down in
                // the key handler.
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
                    // A tap moves the cursor to the tapped poster and opens its details in one
                    // step, without going through handleSeriesSelection.
                    itemsIndexed(category.contenido) { index, series ->
                        SeriesPosterCard(
                            series = series,
                            isSelected = index == selectedIndex,
                            onClick = {
                                selectedIndex = index
                                selectedSeries = series
                                showSeriesDetails = true
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun SeriesPosterCard(
    series: Series,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // An aspect ratio of 0.67 (width divided by height) makes each card about 1.5 times as tall as
    // the grid column is wide. The selected card gets a thicker blue border and a deeper shadow.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.67f)
            .clip(RoundedCornerShape(8.dp))
            .shadow(if (isSelected) 12.dp else 4.dp, RoundedCornerShape(8.dp))
            .border(
                if (isSelected) 6.dp else 2.dp,
                if (isSelected) Color(0xFF0000FF) else Color(0xFF666666),
                RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
    ) {
        // Coil loads the poster from series.poster, and Crop fills the card while keeping the
        // image's proportions.
        AsyncImage(
            model = series.poster,
            contentDescription = series.titulo_latino,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
fun SeriesPreviewWithRandomPoster(
    categoryName: String,
    randomSeries: Series,
    onClick: () -> Unit
) {
    // The card is 95% of the panel's height and 0.65 times that height in width, sized from the
    // panel rather than from the content.
    Box(
        modifier = Modifier
            .fillMaxHeight(0.95f)
            .aspectRatio(0.65f)
            .clip(RoundedCornerShape(16.dp))
            .shadow(16.dp, RoundedCornerShape(16.dp), spotColor = Color(0x40000000))
            .border(6.dp, Color(0xFF666666), RoundedCornerShape(16.dp))
            .clickable { onClick() }
    ) {
        AsyncImage(
            model = randomSeries.poster,
            contentDescription = categoryName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Children of a Box are drawn in order, so this 40% black layer sits over the poster and
        // under the title, dimming the image so the gold text stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
        )

        // The title is centred over the whole card, with 16 dp kept clear on every side.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = categoryName,
                color = Color(0xFFFFD700),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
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

@Composable
fun CategoryPreviewWithImage(
    drawableId: Int,
    title: String,
    onClick: () -> Unit
) {
    // Uses the same frame as SeriesPreviewWithRandomPoster, but places the title at the bottom
    // centre through contentAlignment and draws no dimming layer, so the text shadow alone sets it
    // off from the image.
    Box(
        modifier = Modifier
            .fillMaxHeight(0.95f)
            .aspectRatio(0.65f)
            .clip(RoundedCornerShape(16.dp))
            .shadow(16.dp, RoundedCornerShape(16.dp), spotColor = Color(0x40000000))
            .border(6.dp, Color(0xFF666666), RoundedCornerShape(16.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.BottomCenter
    ) {
        // The picture is a drawable bundled with the app, loaded through painterResource rather
        // than from a network address.
        Image(
            painter = painterResource(id = drawableId),
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Text(
            text = title,
            modifier = Modifier.padding(16.dp),
            color = Color(0xFFFFD700),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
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
