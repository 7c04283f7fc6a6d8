/*
 * Shows one series' poster and details, a favourites toggle, and a list of seasons built from its
 * episodes, then opens an episodes screen for the chosen season. A single selectedIndex drives the
 * cursor: keys move it, Enter acts on it, and the scroll effect follows it. Seasons are fetched
 * through CatalogRepository and grouped by season number, and isLoading and error decide what
 * appears under the seasons heading. The favourite state starts from FavoritesManager and is kept
 * in step with it by toggleFavorite. While selectedSeason is set, EpisodesScreen replaces the
 * whole screen until its back callback clears it.
 */
package com.zalvatro.btv12.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.data.model.Season
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.data.repository.CatalogRepository
import com.zalvatro.btv12.utils.FavoritesManager

@Composable
fun SeriesDetailsScreen(
    series: Series,
    onBackClick: () -> Unit
) {
    // 0 is the favourites button; index i + 1 is seasons[i].
    var selectedIndex by remember { mutableStateOf(0) }
    // Stays empty until the fetch finishes, and after a failed one. In that case the season
    // buttons are not drawn, and the cursor cannot leave the favourites button.
    var seasons by remember { mutableStateOf<List<Season>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedSeason by remember { mutableStateOf<Season?>(null) }
    val context = LocalContext.current
    // Read from FavoritesManager only at first composition; after that, only toggleFavorite
    // changes it.
    var isFavorite by remember { mutableStateOf(FavoritesManager.isSeriesFavorite(context, series)) }
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()

    // Placed above the early return, so the seasons are loaded once and kept while a season is open.
    LaunchedEffect(series.cve) {
        try {
            // Episodes are grouped by their temporada value, with each group keeping the
            // repository's episode order, and the seasons are then sorted by number. Episodes
            // tagged 3, 1, 1, 2 therefore become seasons 1, 2 and 3, with season 1 holding two
            // episodes.
            seasons = CatalogRepository(context).getEpisodes(series.cve).data
                .groupBy { it.temporada }
                .map { (number, episodes) -> Season(number, episodes) }
                .sortedBy { it.seasonNumber }
        } catch (e: Exception) {
            // A failure leaves seasons empty and stores the message, which is shown under the
            // seasons heading.
            error = e.message
        }
        // Runs after either outcome, so the loader gives way to either the list or the error.
        isLoading = false
    }

    if (selectedSeason != null) {
        // EpisodesScreen replaces the whole screen. Its back callback clears selectedSeason, which
        // draws this screen again, and the effects below run again so focus returns here.
        EpisodesScreen(series, selectedSeason!!, { selectedSeason = null })
        return
    }

    // Without focus, the Box's onKeyEvent receives no keys.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Scrolls in step with the selection: the button at the top, the last season at the bottom.
    LaunchedEffect(selectedIndex) {
        // The target is maxValue × selectedIndex / seasons.size. With 4 seasons and a maxValue of
        // 800, index 2 scrolls to 400 and index 4 scrolls to 800. coerceAtLeast(1) avoids dividing
        // by zero while seasons is empty, when the index can only be 0.
        scrollState.animateScrollTo(scrollState.maxValue * selectedIndex / seasons.size.coerceAtLeast(1))
    }

    // Updates FavoritesManager first, shows a toast, then flips isFavorite so the button's label
    // and colour follow.
    fun toggleFavorite() {
        if (isFavorite) {
            FavoritesManager.removeSeriesFromFavorites(context, series)
            Toast.makeText(context, "Eliminada de Favoritos", Toast.LENGTH_SHORT).show()
        } else {
            FavoritesManager.addSeriesToFavorites(context, series)
            Toast.makeText(context, "Guardada en Favoritos", Toast.LENGTH_SHORT).show()
        }
        isFavorite = !isFavorite
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        Key.DirectionDown, Key.S -> {
                            // The cursor runs from 0 up to seasons.size, which is the last season.
                            if (selectedIndex < seasons.size) selectedIndex++
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            if (selectedIndex > 0) selectedIndex--
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // Index 0 toggles the favourite, and index i opens seasons[i - 1], so
                            // index 1 is the first season.
                            if (selectedIndex == 0) toggleFavorite() else selectedSeason = seasons[selectedIndex - 1]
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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
        ) {
            BannerHeaderWithBack("🍿 Detalle", onBackClick)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                AsyncImage(
                    model = series.poster,
                    contentDescription = series.titulo_latino,
                    modifier = Modifier
                        .width(220.dp)
                        .aspectRatio(0.67f)
                        .clip(RoundedCornerShape(8.dp))
                        .shadow(8.dp, RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "${series.titulo_latino} (${series.anio})",
                        color = Color(0xFF333333),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        InfoColumn("Agregado", formatDateToSpanish(series.fecha))
                        InfoColumn("País", series.pais)
                        InfoColumn("Director", series.director)
                        InfoColumn("Clasificación", series.clasificacion)
                    }
                    InfoColumn("Reparto", series.reparto)

                    // A tap also moves the cursor onto the button, so keys and taps act on the
                    // same selection.
                    ActionButton(
                        text = if (isFavorite) "★ En Favoritos" else "☆ Agregar a Fav",
                        isSelected = selectedIndex == 0,
                        backgroundColor = if (isFavorite) Color(0xFFFFD700) else Color(0xFFEEEEEE),
                        textColor = Color.Black,
                        onClick = {
                            selectedIndex = 0
                            toggleFavorite()
                        }
                    )

                    Text("TEMPORADAS", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The loader or error sits under the heading, and the season buttons follow
                    // it, drawn only from what seasons holds.
                    if (isLoading) {
                        CircularProgressIndicator(color = Color(0xFF1565C0))
                    } else if (error != null) {
                        Text(text = "Error: $error", color = Color.Red, fontSize = 16.sp)
                    }
                    seasons.forEachIndexed { index, season ->
                        val isSelected = selectedIndex == index + 1
                        // A tap moves the cursor to this season before opening it, so the same
                        // season is still selected after EpisodesScreen closes.
                        ActionButton(
                            text = "Temporada ${season.seasonNumber}",
                            isSelected = isSelected,
                            backgroundColor = if (isSelected) Color(0xFF2196F3) else Color(0xFFEEEEEE),
                            textColor = if (isSelected) Color.White else Color.Black,
                            onClick = {
                                selectedIndex = index + 1
                                selectedSeason = season
                            }
                        )
                    }
                }
            }
        }
    }
}
