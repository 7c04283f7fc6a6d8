/*
 * Shows the user's saved movies and series in a five-column poster grid under two tabs, and works
 * with either touch or D-pad keys. FavoritesScreen holds all the state: the active tab, which area
 * has key focus (tabs or grid), the focused grid index, and the two lists read from
 * FavoritesManager each time the tab changes. One focusable root Box turns key presses into
 * changes of that state, and the tabs and cards are redrawn from it. Opening an item only calls
 * onMovieClick or onSeriesClick, so the caller handles navigation. TabButton and
 * FavoritePosterCard hold no state and only turn flags into colors, borders and shadows.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.R
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.utils.FavoritesManager
import kotlinx.coroutines.launch

// Pantalla de Favoritos - Muestra películas y series favoritas

@Composable
fun FavoritesScreen(
    onBackClick: () -> Unit,
    onMovieClick: (Movie) -> Unit = {},
    onSeriesClick: (Series) -> Unit = {}
) {
    // The context is used only to read the stored favorites through FavoritesManager.
    val context = LocalContext.current
    
    // ===== STATE VARIABLES =====
    var activeTab by remember { mutableStateOf(FavoritesTab.MOVIES) }
    // Position in currentList that the grid highlights and that Enter opens. It is reset to 0 on
    // every tab load and on tab clicks. Key moves keep it between 0 and size - 1, and it stays 0
    // when the list is empty.
    var focusedIndex by remember { mutableStateOf(0) }
    // Decides what the arrow keys act on: in TABS, Left and Right switch tabs, and in GRID they
    // move focusedIndex. It also gates the highlight on both the tabs and the cards, so only one
    // area looks focused at a time.
    var focusArea by remember { mutableStateOf(FavoritesFocusArea.TABS) }
    // Attached to the root Box below and requested once at start, so D-pad events are delivered to
    // that Box's onKeyEvent handler.
    val focusRequester = remember { FocusRequester() }
    // Shared with the LazyVerticalGrid so that the scroll effect can bring the focused item into
    // view.
    val favGridState = rememberLazyGridState()
    // Scope tied to this composable. Scroll animations are launched here rather than in the
    // LaunchedEffect's own coroutine.
    val coroutineScope = rememberCoroutineScope()
    
    // Listas de favoritos
    var myFavoriteMovies by remember { mutableStateOf<List<Movie>>(emptyList()) }
    // Both lists start empty, so the first frame shows the empty state until the load effect below
    // has run.
    var myFavoriteSeries by remember { mutableStateOf<List<Series>>(emptyList()) }
    
    // Cargar favoritos cuando cambie la pestaña
    LaunchedEffect(activeTab) {
        // Both lists are reloaded on every tab change, not only the one now shown, so the counts
        // in both tab labels are refreshed together. The effect also runs once on first
        // composition, because its key starts as MOVIES.
        myFavoriteMovies = FavoritesManager.getFavoriteMovies(context)
        myFavoriteSeries = FavoritesManager.getFavoriteSeries(context)
        // Moves the highlight to the first item of the new list, which also keeps the index inside
        // the list when the new tab has fewer items.
        focusedIndex = 0
    }
    
    // The two branches have different element types, so currentList gets a common supertype. Every
    // later read casts items back to Movie or Series by activeTab, the same value that picks the
    // list here.
    val currentList = if (activeTab == FavoritesTab.MOVIES) {
        myFavoriteMovies
    } else {
        myFavoriteSeries
    }
    // Drives both the empty-state view below and the guard on Enter, so an empty tab never reaches
    // the casts.
    val isEmpty = currentList.isEmpty()
    
    // Solicitar foco inicial
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. Without it, the root Box would not hold
        // focus and would not receive the D-pad keys handled below.
        focusRequester.requestFocus()
    }
    
    // Auto-scroll en grid
    LaunchedEffect(focusedIndex, focusArea) {
        // Scrolling only follows focusedIndex while the grid owns focus. Index changes made from
        // the tabs or by tab switches do not move the list until Down enters the grid.
        if (currentList.isNotEmpty() && focusArea == FavoritesFocusArea.GRID) {
            // Launched in the screen's scope, so the animation keeps running if this effect
            // restarts; a newer scroll on the same grid state takes over from an older one.
            // Example: Down from index 2 gives 7, and the grid scrolls so the row holding item 7
            // comes to the top.
            coroutineScope.launch {
                favGridState.animateScrollToItem(focusedIndex)
            }
        }
    }
    
    // Root container that carries the focus requester and handles every D-pad and Back key for the
    // screen. Each handled key returns true to consume it, and any other key returns false so it
    // can reach outer handlers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE8E8E8)) // Fondo gris claro
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                when (keyEvent.type) {
                    // Only KeyDown is acted on, so the matching KeyUp of each press falls through
                    // as unhandled and each press moves once.
                    KeyEventType.KeyDown -> {
                        when (keyEvent.key) {
                            Key.DirectionLeft -> {
                                // On the tabs, Left changes only activeTab. The load effect keyed
                                // on it then reloads the lists and sets focusedIndex to 0, and
                                // focus stays on the tabs.
                                if (focusArea == FavoritesFocusArea.TABS) {
                                    // En tabs - pasar a Películas, como un click en su tab
                                    activeTab = FavoritesTab.MOVIES
                                } else {
                                    // Navegar hacia la izquierda en grid
                                    focusArea = FavoritesFocusArea.GRID
                                    // Stops at index 0, so Left never wraps or leaves the grid. It
                                    // needs no size check, because any index above 0 reached by
                                    // these moves is already inside the list.
                                    if (focusedIndex > 0) {
                                        focusedIndex--
                                    }
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Up on the tabs is consumed with no effect.
                                if (focusArea == FavoritesFocusArea.TABS) {
                                    // Ya estamos en tabs
                                } else {
                                    // Navegar hacia arriba en grid
                                    val gridColumns = 5
                                    // gridColumns must match GridCells.Fixed(5) in the grid below,
                                    // or Up and Down would land in a different column than the one
                                    // on screen. Example: from index 7, 7 - 5 = 2 is the item
                                    // directly above. From index 3 the result is -2, so focus
                                    // returns to the tabs and focusedIndex stays 3.
                                    val newIndex = focusedIndex - gridColumns
                                    if (newIndex >= 0) {
                                        focusedIndex = newIndex
                                    } else {
                                        // Si estamos en la primera fila, ir a tabs
                                        focusArea = FavoritesFocusArea.TABS
                                    }
                                }
                                true
                            }
                            Key.DirectionDown -> {
                                // Entering the grid always starts at the first item. With an empty
                                // list the area still becomes GRID, and Enter is then stopped by
                                // its guard.
                                if (focusArea == FavoritesFocusArea.TABS) {
                                    // Bajar de tabs a grid
                                    focusArea = FavoritesFocusArea.GRID
                                    if (currentList.isNotEmpty()) {
                                        focusedIndex = 0
                                    }
                                } else {
                                    // Navegar hacia abajo en grid
                                    val gridColumns = 5
                                    // Down moves only when a full row step stays inside the list,
                                    // so it never clamps to the last item. Example: with 12 items,
                                    // index 6 moves to 11, but index 8 would give 13, which is not
                                    // below 12, so focus stays at 8.
                                    val newIndex = focusedIndex + gridColumns
                                    if (newIndex < currentList.size) {
                                        focusedIndex = newIndex
                                    }
                                }
                                true
                            }
                            Key.DirectionRight -> {
                                // As with Left, this changes only the tab. The list load and the
                                // index reset come from the effect keyed on activeTab.
                                if (focusArea == FavoritesFocusArea.TABS) {
                                    // En tabs - pasar a Series, como un click en su tab
                                    activeTab = FavoritesTab.SERIES
                                } else {
                                    // Navegar hacia la derecha en grid
                                    if (focusedIndex < currentList.size - 1) {
                                        // Moves straight through the list, so from the last column
                                        // it goes to the first item of the next row. With 12
                                        // items, index 4 goes to 5, and index 11 stays put because
                                        // 11 is not below 12 - 1.
                                        focusedIndex++
                                    }
                                }
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> {
                                // Enter on the tabs is consumed with no action.
                                if (focusArea == FavoritesFocusArea.TABS) {
                                    // No hacer nada - el tab ya se elige con click o con Izquierda/Derecha
                                } else {
                                    // Refuses the press when there is nothing to open or the index
                                    // lies outside the list, but still returns true so the key is
                                    // consumed.
                                    if (isEmpty || focusedIndex !in currentList.indices) {
                                        return@onKeyEvent true
                                    }
                                    
                                    if (activeTab == FavoritesTab.MOVIES) {
                                        // The cast matches because activeTab both picked
                                        // currentList and picks this branch. Only the callback
                                        // runs, and the screen's own state is left unchanged.
                                        val selectedMovie = currentList[focusedIndex] as Movie
                                        onMovieClick(selectedMovie)
                                    } else {
                                        val selectedSeries = currentList[focusedIndex] as Series
                                        onSeriesClick(selectedSeries)
                                    }
                                }
                                true
                            }
                            Key.Back -> {
                                // Back from the grid only returns focus to the tabs. A second
                                // Back, from the tabs, calls onBackClick. Both cases consume the
                                // key.
                                when (focusArea) {
                                    FavoritesFocusArea.TABS -> {
                                        onBackClick()
                                        true
                                    }
                                    FavoritesFocusArea.GRID -> {
                                        focusArea = FavoritesFocusArea.TABS
                                        true
                                    }
                                }
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
    ) {
        // Contenido principal
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Mostrar banner en la parte superior
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF1B4965),
                                Color(0xFF2C5F7D),
                                Color(0xFF3A6F8F),
                                Color(0xFF2C5F7D),
                                Color(0xFF1B4965)
                            )
                        )
                    )
            ) {
                // Stretched over the gradient box with FillBounds, so the gradient shows only
                // where the image is transparent.
                Image(
                    painter = painterResource(id = R.drawable.banner),
                    contentDescription = "Banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                
                // Barra superior con icono regresar
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Icono regresar
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        tint = Color.White,
                        modifier = Modifier
                            .size(32.dp)
                            .clickable { onBackClick() }
                    )
                    
                    Spacer(modifier = Modifier.width(16.dp))
                    
                    Text(
                        text = "❤️ Mis Favoritos",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
            }
            
            // ===== TABS DE NAVEGACIÓN =====
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFE8E8E8)) // Fondo gris claro
                    .padding(horizontal = 40.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // TAB PELÍCULAS
                val moviesTabActive = activeTab == FavoritesTab.MOVIES && focusArea == FavoritesFocusArea.TABS
                // Both tabs get the same focused flag, so in TABS both are drawn as focused and
                // only the active one also gets selected. In GRID, both tabs lose both flags and
                // turn gray.
                val moviesTabFocused = focusArea == FavoritesFocusArea.TABS
                
                // A click also sets focusedIndex and focusArea, since a touch can come while the
                // grid has focus. If the tab does not change, the load effect does not rerun and
                // the lists are not reloaded.
                TabButton(
                    text = "🎬 Películas (${myFavoriteMovies.size})",
                    selected = moviesTabActive,
                    focused = moviesTabFocused,
                    onClick = {
                        activeTab = FavoritesTab.MOVIES
                        focusedIndex = 0
                        focusArea = FavoritesFocusArea.TABS
                    }
                )
                
                // TAB SERIES
                val seriesTabActive = activeTab == FavoritesTab.SERIES && focusArea == FavoritesFocusArea.TABS
                val seriesTabFocused = focusArea == FavoritesFocusArea.TABS
                
                TabButton(
                    text = "📺 Series (${myFavoriteSeries.size})",
                    selected = seriesTabActive,
                    focused = seriesTabFocused,
                    onClick = {
                        activeTab = FavoritesTab.SERIES
                        focusedIndex = 0
                        focusArea = FavoritesFocusArea.TABS
                    }
                )
            }
            
            // ===== CONTENIDO PRINCIPAL =====
            Box(
                modifier = Modifier
                    .weight(1f)
            ) {
                // While the lists are still loading, or when the active list is empty, the grid
                // and its counter are not composed at all.
                if (isEmpty) {
                    // Estado vacío
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = if (activeTab == FavoritesTab.MOVIES) "🎬" else "📺",
                            fontSize = 64.sp
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = if (activeTab == FavoritesTab.MOVIES) "No hay películas en Favoritos" else "No hay series en Favoritos",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Agrega contenido haciendo clic en el botón ★",
                            fontSize = 14.sp,
                            color = Color(0xFF999999)
                        )
                    }
                } else {
                    // Panel de listado
                    Column {
                        // Header con información
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFF5F5F5))
                                .padding(horizontal = 40.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (activeTab == FavoritesTab.MOVIES) "Películas Guardadas" else "Series Guardadas",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                color = Color(0xFF666666)
                            )
                            
                            // One-based position of the highlight: focusedIndex 0 of 12 shows "1 /
                            // 12". It follows focusedIndex even while focusArea is TABS.
                            Text(
                                text = "${focusedIndex + 1} / ${currentList.size}",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.Black
                            )
                        }
                        
                        // Grid de contenido
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 40.dp, vertical = 20.dp),
                            state = favGridState,
                            contentPadding = PaddingValues(bottom = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Items are keyed by position only, and each card's click handler
                            // captures the index it was drawn at.
                            itemsIndexed(currentList) { index, item ->
                                val isFocused = index == focusedIndex && focusArea == FavoritesFocusArea.GRID
                                
                                if (activeTab == FavoritesTab.MOVIES) {
                                    // A click moves key focus to the clicked card as well, so
                                    // later D-pad moves start from it.
                                    val movie = item as Movie
                                    FavoritePosterCard(
                                        poster = movie.poster,
                                        title = movie.titulo_latino,
                                        selected = isFocused,
                                        onClick = {
                                            focusedIndex = index
                                            focusArea = FavoritesFocusArea.GRID
                                            onMovieClick(movie)
                                        }
                                    )
                                } else {
                                    // Same cast rule as the movie branch: activeTab is SERIES
                                    // here, so currentList is the series list.
                                    val series = item as Series
                                    FavoritePosterCard(
                                        poster = series.poster,
                                        title = series.titulo_latino,
                                        selected = isFocused,
                                        onClick = {
                                            focusedIndex = index
                                            focusArea = FavoritesFocusArea.GRID
                                            onSeriesClick(series)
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
}

// ===== COMPONENTES AUXILIARES =====

@Composable
fun TabButton(
    text: String,
    selected: Boolean,
    focused: Boolean,
    onClick: () -> Unit
) {
    // Two flags give four looks. Focused and selected together give the strongest blue, and
    // focused alone gives a lighter blue.
    val backgroundColor = when {
        focused && selected -> Color(0xFF2196F3) // Azul
        focused -> Color(0xFF64B5F6) // Azul claro
        selected -> Color(0xFF1976D2) // Azul oscuro
        else -> Color(0xFFE0E0E0) // Gris claro
    }
    
    val textColor = when {
        focused || selected -> Color.White
        else -> Color(0xFF333333) // Gris
    }
    
    // Bold follows focus only, not selection.
    val fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal
    
    // Background and border come before clickable and padding, so they cover the padded area, and
    // the click target includes the padding. Unfocused tabs still get a 1dp border, but it is
    // transparent.
    Box(
        modifier = Modifier
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Color(0xFF0000FF) else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = fontWeight,
            color = textColor
        )
    }
}

/**
 * Width comes from the grid cell and height from aspectRatio 0.67 (width / height), so a 150dp
 * cell is about 224dp tall. The shadow is set before clip so it is drawn outside the rounded
 * corners, and the border comes after clip so it sits on top of the cropped image. Selected only
 * thickens the shadow and border and turns the border blue.
 */
@Composable
fun FavoritePosterCard(
    poster: String,
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.67f)
    ) {
        // Coil loads the poster string as its model. Crop fills the 0.67 frame and cuts off
        // whatever does not fit.
        AsyncImage(
            model = poster,
            contentDescription = title,
            modifier = Modifier
                .fillMaxSize()
                .shadow(if (selected) 12.dp else 4.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .border(
                    width = if (selected) 4.dp else 2.dp,
                    color = if (selected) Color(0xFF2196F3) else Color(0xFF666666),
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable { onClick() },
            contentScale = ContentScale.Crop
        )
        
        // Indicador de favorito
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .background(Color(0xFFFFD700), RoundedCornerShape(bottomStart = 8.dp)) // Dorado
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // The star sits in a gold badge at the top-right corner, inset 4dp by the outer
            // padding, with only its bottom-left corner rounded. It is drawn after the image, so
            // it stays on top.
            Text(
                text = "★",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
        }
    }
}
