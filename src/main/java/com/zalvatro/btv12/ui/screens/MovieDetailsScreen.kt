/*
 * Shows the detail page for one Movie and lets the user act on it by touch or by remote D-pad
 * keys. One remembered selection state, `selectedAction`, is shared by the key handler, the button
 * clicks, the button highlighting and a scroll effect. When the `showPlayer` flag is set, the
 * whole screen is replaced by MoviePlayerScreen until that screen's dismiss callback clears the
 * flag. Favorite status is read from FavoritesManager when the screen enters composition and is
 * flipped through `toggleFavorite`. QualityBadge, InfoColumn and ActionButton are small stateless
 * pieces the screen composes.
 */
package com.zalvatro.btv12.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.R
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.utils.DateUtils
import com.zalvatro.btv12.utils.FavoritesManager

/**
 * Draws the detail screen and owns every piece of its UI state. `onBackClick` runs from both the
 * Back key and the arrow icon. `onMovieClick` is accepted but is not called anywhere in this body.
 */
@Composable
fun MovieDetailsScreen(
    movie: Movie,
    onBackClick: () -> Unit,
    onMovieClick: (Movie) -> Unit = {}
) {
    // This is the one highlighted action, starting on PLAY. Arrow keys and button clicks write it;
    // ActionButton highlighting and the scroll effect read it.
    val selectedAction = remember { mutableStateOf(MovieAction.PLAY) }
    // While true, the early return below swaps the detail layout for the player.
    val showPlayer = remember { mutableStateOf(false) }
    // Starts false, so the favorites button reads "☆ Agregar a Fav" until the load effect below
    // sets the stored value.
    val isFavorite = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val configuration = LocalConfiguration.current
    val context = LocalContext.current

    // Leanback is the Android TV feature flag. Such devices always get the larger, non-compact
    // layout.
    val isLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    // The width threshold is in dp. For example, a 411dp-wide phone is not a tablet, and if it
    // also lacks leanback it is compact: 16dp side padding, a 160dp poster and an 18sp title.
    val isTablet = configuration.screenWidthDp > 850
    val isCompact = !isTablet && !isLeanback

    // Keyed on the raw duration, so the formatting runs again only when that field changes, not on
    // every recomposition.
    val duration = remember(movie.duracion) { DateUtils.formatDuration(movie.duracion) }
    // The date helper's result is destructured into its first three components (day, hour and
    // meridiem text) for the "Agregado" badge. It is recomputed only when `movie.fecha` changes.
    val (dia, hora, meridiem) = remember(movie.fecha) { DateUtils.extractDateComponents(movie.fecha) }

    // Quality is guessed from the first video URL only. The checks run from highest to lowest, so
    // a URL containing both "1080" and "720" yields "1080p". An empty video list gives the empty
    // string, which falls through to "HD".
    val quality = remember(movie.videos) {
        val rawUrl = if (movie.videos.isNotEmpty()) movie.videos[0].url else ""
        when {
            rawUrl.contains("1080", ignoreCase = true) -> "1080p"
            rawUrl.contains("720", ignoreCase = true) -> "720p"
            rawUrl.contains("480", ignoreCase = true) -> "480p"
            else -> "HD"
        }
    }
    // Any Latin title containing "sub" in any letter case, such as "Título (Subtitulada)", adds
    // the amber SUB badge.
    val isSub = remember(movie.titulo_latino) {
        movie.titulo_latino.contains("sub", ignoreCase = true) ||
                movie.titulo_latino.contains("subt", ignoreCase = true)
    }

    // Keyed on Unit, so the stored favorite status is loaded once each time this effect enters
    // composition, not on each recomposition.
    LaunchedEffect(Unit) {
        isFavorite.value = FavoritesManager.isMovieFavorite(context, movie)
    }

    // The early return skips the whole detail layout, and the effects below it, while the player
    // is shown. State remembered above this line survives the swap.
    if (showPlayer.value) {
        MoviePlayerScreen(
            movie = movie,
            onDismiss = { showPlayer.value = false }
        )
        return
    }

    // Placed after the early return, so focus comes back each time the player is dismissed.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // The value is read once into a local so that the effect key and the Play button's colors use
    // the same snapshot of the selection.
    val currentAction = selectedAction.value
    // Restarts on every selection change. The bottom-row actions scroll the column to 200 pixels,
    // and the top-row actions scroll back to 0. A click on Descargar therefore also moves the
    // page.
    LaunchedEffect(currentAction) {
        if (currentAction == MovieAction.DOWNLOAD ||
            currentAction == MovieAction.MORE_FOR_YOU
        ) {
            // animateScrollTo takes pixels, so the visible distance depends on screen density.
            scrollState.animateScrollTo(200)
        } else {
            scrollState.animateScrollTo(0)
        }
    }

    // The handler is rebuilt only when context, movie or the back callback change. It still sees
    // fresh selection and favorite values because it reads the MutableState objects at event time,
    // not captured copies.
    val handleKey = remember(context, movie, onBackClick) {
        fun(event: KeyEvent): Boolean {
            // Only key-down events act. Returning false for key-up lets the release pass on, so
            // one press moves the selection once.
            if (event.type != KeyEventType.KeyDown) return false

            var consumed = false
            when (event.key) {
                // The event is consumed after navigating back so that no outer handler also reacts
                // to the same Back press.
                Key.Back -> {
                    onBackClick()
                    consumed = true
                }
                // Up and Down cycle through PLAY, ADD_TO_FAVORITES, DOWNLOAD, MORE_FOR_YOU and
                // wrap at both ends. For example, Up from PLAY lands on MORE_FOR_YOU.
                Key.DirectionUp -> {
                    selectedAction.value = when (selectedAction.value) {
                        MovieAction.PLAY -> MovieAction.MORE_FOR_YOU
                        MovieAction.ADD_TO_FAVORITES -> MovieAction.PLAY
                        MovieAction.DOWNLOAD -> MovieAction.ADD_TO_FAVORITES
                        MovieAction.MORE_FOR_YOU -> MovieAction.DOWNLOAD
                    }
                    consumed = true
                }
                Key.DirectionDown -> {
                    selectedAction.value = when (selectedAction.value) {
                        MovieAction.PLAY -> MovieAction.ADD_TO_FAVORITES
                        MovieAction.ADD_TO_FAVORITES -> MovieAction.DOWNLOAD
                        MovieAction.DOWNLOAD -> MovieAction.MORE_FOR_YOU
                        MovieAction.MORE_FOR_YOU -> MovieAction.PLAY
                    }
                    consumed = true
                }
                // Left and Right walk the line DOWNLOAD, PLAY, ADD_TO_FAVORITES, MORE_FOR_YOU and
                // stop at its ends. For example, Right from PLAY gives ADD_TO_FAVORITES, Right
                // again gives MORE_FOR_YOU, and a further Right stays there.
                Key.DirectionLeft -> {
                    selectedAction.value = when (selectedAction.value) {
                        MovieAction.PLAY -> MovieAction.DOWNLOAD
                        MovieAction.ADD_TO_FAVORITES -> MovieAction.PLAY
                        MovieAction.DOWNLOAD -> MovieAction.DOWNLOAD
                        MovieAction.MORE_FOR_YOU -> MovieAction.ADD_TO_FAVORITES
                    }
                    consumed = true
                }
                Key.DirectionRight -> {
                    selectedAction.value = when (selectedAction.value) {
                        MovieAction.PLAY -> MovieAction.ADD_TO_FAVORITES
                        MovieAction.ADD_TO_FAVORITES -> MovieAction.MORE_FOR_YOU
                        MovieAction.DOWNLOAD -> MovieAction.PLAY
                        MovieAction.MORE_FOR_YOU -> MovieAction.MORE_FOR_YOU
                    }
                    consumed = true
                }
                // Enter on the remote, on the keypad and the D-pad center all confirm the
                // highlighted action. PLAY opens the player and ADD_TO_FAVORITES toggles the
                // stored favorite.
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    when (selectedAction.value) {
                        MovieAction.PLAY -> showPlayer.value = true
                        MovieAction.ADD_TO_FAVORITES -> {
                            toggleFavorite(context, movie, isFavorite)
                        }
                        MovieAction.DOWNLOAD -> { }
                        MovieAction.MORE_FOR_YOU -> { }
                    }
                    consumed = true
                }
                else -> return false
            }
            return consumed
        }
    }

    // The outer Box is the only element that takes key focus. The focus requester must be attached
    // here before requestFocus runs, and that is the case because LaunchedEffect starts after this
    // composition is applied.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable(true)
            .onKeyEvent(handleKey),
        contentAlignment = Alignment.TopStart
    ) {
        // The column scrolls with the same state that the selection effect animates, so key
        // navigation can move the page.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
        ) {
            // Barra superior
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF1B4965),
                                Color(0xFF2C5F7D),
                                Color(0xFF3A6F8F),
                                Color(0xFF2C5F7D),
                                Color(0xFF1B4965)
                            )
                        )
                    )
            ) {
                // The banner stretches to fill the 60dp bar and is drawn over the gradient
                // background. The Row that follows is drawn on top of both, since Box stacks its
                // children in order.
                Image(
                    painter = painterResource(id = R.drawable.banner),
                    contentDescription = "Banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        modifier = Modifier
                            .size(32.dp)
                            .clickable(onClick = onBackClick),
                        tint = Color.White
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Text(
                        text = "🍿 Detalle",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Contenido principal
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (isCompact) 16.dp else 32.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Columna izquierda: Afiche + rating + duración
                Box(
                    modifier = Modifier.width(if (isCompact) 160.dp else 220.dp)
                ) {
                    // At aspect ratio 0.67 (width over height), a 220dp poster is about 328dp tall
                    // and a 160dp one about 239dp.
                    AsyncImage(
                        model = movie.poster,
                        contentDescription = movie.titulo_latino,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.67f)
                            .clip(RoundedCornerShape(8.dp))
                            .shadow(8.dp, RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // This is declared after the poster in the same Box, so the duration and
                    // rating overlay draws over the poster's bottom-left corner.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomStart)
                            .padding(12.dp)
                    ) {
                        Text(
                            text = duration,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "IMDb",
                                color = Color(0xFFFDD835),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            val rating = remember(movie.cve) { "${(5..9).random()}.${(0..9).random()}" }
                            Text(
                                text = "★ $rating",
                                color = Color(0xFFFDD835),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Columna derecha
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 16.dp)
                        ) {
                            // The title is followed by the year in parentheses. Font size and line
                            // height shrink together in compact mode so wrapped lines keep their
                            // spacing.
                            Text(
                                text = "${movie.titulo_latino} (${movie.anio})",
                                color = Color(0xFF333333),
                                fontSize = if (isCompact) 18.sp else 24.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = if (isCompact) 22.sp else 28.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The quality badge always appears. The SUB badge is added only
                                // when the title check above matched.
                                QualityBadge(quality)
                                if (isSub) QualityBadge("SUB", Color(0xFFFFA000))
                            }
                        }
                        // Badge Agregado / fecha
                        Box(
                            modifier = Modifier
                                .width(90.dp)
                                .height(65.dp)
                                .shadow(2.dp, RoundedCornerShape(8.dp))
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
                        ) {
                            // The badge's top band shows the "Agregado" label. The centered block
                            // below it shows the day and time taken from `movie.fecha`.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(
                                            Color(0xFFE57373),
                                            RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                                        )
                                        .padding(vertical = 2.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "Agregado",
                                        color = Color.White,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(
                                        text = dia,
                                        color = Color.Black,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "$hora $meridiem",
                                        color = Color.Gray,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Botones de acción
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The action buttons form a two-by-two grid with Play and Favorites on top
                        // and Descargar and Más Para Ti below. This matches the layout that the
                        // arrow-key mappings in the handler navigate.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                // Clicking selects PLAY and opens the player in one step. Only
                                // this button swaps its colors with the selection; the others
                                // signal selection only through ActionButton's border and shadow.
                                ActionButton(
                                    text = "▶ Reproducir",
                                    isSelected = currentAction == MovieAction.PLAY,
                                    backgroundColor = if (currentAction == MovieAction.PLAY)
                                        Color(0xFF2196F3) else Color(0xFFEEEEEE),
                                    textColor = if (currentAction == MovieAction.PLAY)
                                        Color.White else Color.Black,
                                    onClick = {
                                        selectedAction.value = MovieAction.PLAY
                                        showPlayer.value = true
                                    }
                                )
                            }
                            Box(modifier = Modifier.weight(1f)) {
                                // Gold marks a stored favorite whether or not this button is
                                // selected. A tap both selects it and flips the stored status.
                                ActionButton(
                                    text = if (isFavorite.value) "★ En Favoritos" else "☆ Agregar a Fav",
                                    isSelected = selectedAction.value == MovieAction.ADD_TO_FAVORITES,
                                    backgroundColor = if (isFavorite.value) Color(0xFFFFD700) else Color(0xFFEEEEEE),
                                    textColor = Color.Black,
                                    onClick = {
                                        selectedAction.value = MovieAction.ADD_TO_FAVORITES
                                        toggleFavorite(context, movie, isFavorite)
                                    }
                                )
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                // A click only changes the selection, which starts the scroll
                                // effect; nothing else runs.
                                ActionButton(
                                    text = "⬇ Descargar",
                                    isSelected = selectedAction.value == MovieAction.DOWNLOAD,
                                    backgroundColor = Color(0xFFEEEEEE),
                                    textColor = Color.Black,
                                    onClick = { selectedAction.value = MovieAction.DOWNLOAD }
                                )
                            }
                            Box(modifier = Modifier.weight(1f)) {
                                ActionButton(
                                    text = "👍 Más Para Ti",
                                    isSelected = selectedAction.value == MovieAction.MORE_FOR_YOU,
                                    backgroundColor = Color(0xFFEEEEEE),
                                    textColor = Color.Black,
                                    onClick = { selectedAction.value = MovieAction.MORE_FOR_YOU }
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFFF9C4), RoundedCornerShape(4.dp))
                            .padding(8.dp)
                    ) {
                        Text(
                            text = "¡BudTvUltra Tu Mejor Opción!",
                            color = Color(0xFF666666),
                            fontSize = 11.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    Text("SINOPSIS", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The synopsis is cut off after five lines.
                    Text(
                        text = movie.sinopsis,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFF444444),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Justify,
                        lineHeight = 18.sp,
                        maxLines = 5
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Director and classification sit side by side, each cut to one line by
                        // InfoColumn.
                        InfoColumn("Director", movie.director)
                        InfoColumn("Clasificación", movie.clasificacion)
                    }
                }
            }
        }
    }
}

/**
 * Alterna el favorito: agrega o elimina la película, muestra un Toast y
 * actualiza el estado local.
 */
internal fun toggleFavorite(
    context: Context,
    movie: Movie,
    isFavorite: MutableState<Boolean>
) {
    // The branch follows the in-memory flag and does not query storage again. It relies on the
    // load effect having synced the flag. The flag is updated after the storage call so that the
    // button text and color change to match.
    if (isFavorite.value) {
        FavoritesManager.removeMovieFromFavorites(context, movie)
        Toast.makeText(context, "Eliminada de Favoritos", Toast.LENGTH_SHORT).show()
        isFavorite.value = false
    } else {
        FavoritesManager.addMovieToFavorites(context, movie)
        Toast.makeText(context, "Guardada en Favoritos", Toast.LENGTH_SHORT).show()
        isFavorite.value = true
    }
}

/**
 * Draws a small rounded label. The default blue is used for the quality badge, and the screen
 * passes amber for SUB.
 */
@Composable
fun QualityBadge(text: String, color: Color = Color(0xFF1976D2)) {
    Text(
        text = text,
        modifier = Modifier
            .background(color, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Draws a bold gray caption above a black value. The value is limited to one line so long names do
 * not push the row taller.
 */
@Composable
fun InfoColumn(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(value, color = Color.Black, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Draws one action button at full width and 42dp tall. Every highlight effect comes from
 * `isSelected`, so the caller decides the selection rule.
 */
@Composable
fun ActionButton(
    text: String,
    isSelected: Boolean,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    // A selected button gets a 6dp shadow, a 3dp blue border and bold text. An unselected one gets
    // a 1dp shadow and a zero-width transparent border, so only the selected button is outlined.
    val shadowElevation = if (isSelected) 6.dp else 1.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .shadow(shadowElevation, RoundedCornerShape(8.dp))
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .border(
                width = if (isSelected) 3.dp else 0.dp,
                color = if (isSelected) Color(0xFF0000FF) else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
