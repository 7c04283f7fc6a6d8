/*
 * Shows one season of a series as a selectable episode list beside the series poster, under a
 * banner and a bar with the added date and a position counter, and swaps the whole screen for
 * MoviePlayerScreen while an episode plays. The selected index is kept in EpisodesScreen and
 * shared by the key handler, row clicks, the banner text and auto-scroll. handleEpisodeSelection
 * is the only place that starts playback. Saved progress from WatchProgressManager preselects the
 * last watched episode of this season, and the player's progress callback writes new positions
 * back to it.
 */
package com.zalvatro.btv12.ui.screens

import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv12.R
import com.zalvatro.btv12.data.model.Episode
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.MovieVideo
import com.zalvatro.btv12.data.model.Season
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.utils.WatchProgressManager
import kotlinx.coroutines.launch

/**
 * Composes either the player or the episode list for season. onBackClick is called both by the
 * arrow icon and by the Back or Escape keys.
 */
@Composable
fun EpisodesScreen(
    series: Series,
    season: Season,
    onBackClick: () -> Unit
) {
    // This is used as an index into season.episodes and starts at 0. For an empty season, 0 is
    // already out of range, so every read of it below is guarded by an emptiness or size check.
    var selectedEpisodeIndex by remember { mutableStateOf(0) }
    // The player shows only while this is true and episodeToPlay is non-null. Both are set
    // together in handleEpisodeSelection and cleared together by the player's back callback.
    var showPlayer by remember { mutableStateOf(false) }
    var episodeToPlay by remember { mutableStateOf<Episode?>(null) }
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val packageManager = context.packageManager
    // A device counts as a TV if it reports either the leanback or the television feature.
    val isTV = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    // A TV is never compact, whatever its width. Otherwise a width of 850dp or less is compact, so
    // a 411dp phone is compact and a 1280dp tablet is not. This only picks 16dp or 40dp horizontal
    // padding for the main row.
    val isCompact = !isTV && (configuration.screenWidthDp <= 850)

    // Selecting an already selected episode (or forcing it with Enter) plays it; otherwise it only becomes selected
    fun handleEpisodeSelection(index: Int, force: Boolean = false) {
        // A click on a row that is not selected only moves the selection, and a second click on
        // the same row plays it. Enter passes force so the highlighted row plays at once.
        if (selectedEpisodeIndex == index || force) {
            // This bounds check means Enter on an empty season, where the index is still 0, does
            // nothing instead of failing.
            if (index < season.episodes.size) {
                episodeToPlay = season.episodes[index]
                showPlayer = true
            }
        } else {
            selectedEpisodeIndex = index
        }
    }

    // Keyed on series, so saved progress is looked up by titulo_latino once per series rather than
    // on every recomposition.
    val progress = remember(series) {
        WatchProgressManager.getSeriesProgress(context, series.titulo_latino)
    }

    LaunchedEffect(Unit) {
        // Progress is restored only when the saved season is this one. The episode is matched by
        // capitulo, not by position: a saved episode 5 in a list whose capitulo values run 3 to 7
        // gives index 2.
        if (progress != null && progress.currentSeason == season.seasonNumber) {
            val index = season.episodes.indexOfFirst { it.capitulo == progress.currentEpisode }
            // An index of -1 means the saved episode is not in this season's list, and the default
            // selection of 0 is kept.
            if (index >= 0) {
                selectedEpisodeIndex = index
                coroutineScope.launch {
                    scrollState.animateScrollToItem(index)
                }
            }
        }
    }

    // While this holds, only the player is composed, and the list, its effects and its key
    // handling are skipped by the return below.
    if (showPlayer && episodeToPlay != null) {
        // Create a temporary Movie object for the player view
        val episodeMovie = Movie(
            series.cve,
            series.titulo_latino + " - " + episodeToPlay!!.nombre,
            series.anio,
            series.poster,
            series.fondo,
            "",
            series.pais,
            series.director,
            series.clasificacion,
            series.reparto,
            "",
            0,
            series.fecha,
            episodeToPlay!!.sinopsis,
            listOf(MovieVideo("mp4", episodeToPlay!!.url_video))
        )
        // The arguments are the built Movie, the back callback, and a callback that receives
        // position and duration. That callback saves them against this series, this season's
        // number and the playing episode's capitulo.
        MoviePlayerScreen(
            episodeMovie,
            {
                // Clearing both values returns to the list. The check above needs both to show
                // the player.
                showPlayer = false
                episodeToPlay = null
            },
            { pos, dur ->
                WatchProgressManager.saveSeriesWatchProgress(context, series, season.seasonNumber, episodeToPlay!!.capitulo, pos, dur)
            }
        )
        // Returning here removes the effects below from composition. When the player closes they
        // enter composition again and run again, so focus is requested anew and the list scrolls
        // back to the selected row.
        return
    }

    // Auto-request focus for remote navigation
    LaunchedEffect(Unit) {
        // The root Box must hold focus, or its onKeyEvent handler never receives remote or
        // keyboard keys.
        focusRequester.requestFocus()
    }

    // Auto-scroll to selected item
    LaunchedEffect(selectedEpisodeIndex) {
        // The scroll runs in the screen's remembered scope, not the effect's own scope, so it is
        // not tied to the lifetime of this particular effect run.
        coroutineScope.launch {
            scrollState.animateScrollToItem(selectedEpisodeIndex)
        }
    }

    // The date comes from series.fecha, not from any episode, so every episode shows the same
    // text. An empty season gives an empty string, and the bar that would show it is hidden
    // anyway.
    val currentDateText = remember(season.episodes.firstOrNull()) {
        if (season.episodes.isNotEmpty()) {
            formatDateToSpanish(series.fecha)
        } else ""
    }

    // Holds focus and handles all key navigation for the list, so individual rows need no focus of
    // their own.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent {
                // Only key-down events act, so one press moves the selection once rather than on
                // both down and up. Returning true marks the key as consumed, and false lets other
                // handlers see it.
                if (it.type == KeyEventType.KeyDown) {
                    when (it.key) {
                        Key.DirectionDown, Key.S -> {
                            // The selection stops at the last row: with 10 episodes it never
                            // passes index 9. With no episodes the limit is -1, so it never moves.
                            if (selectedEpisodeIndex < season.episodes.size - 1) {
                                selectedEpisodeIndex++
                            }
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            // The selection stops at the first row, index 0.
                            if (selectedEpisodeIndex > 0) {
                                selectedEpisodeIndex--
                            }
                            true
                        }
                        // Confirm keys always play the highlighted episode, unlike clicks, which
                        // need a second click on a selected row.
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            handleEpisodeSelection(selectedEpisodeIndex, force = true)
                            true
                        }
                        // Leaving the screen is left to the caller; this screen only reports it.
                        Key.Back, Key.Escape -> {
                            onBackClick()
                            true
                        }
                        else -> false
                    }
                } else false
            }
    ) {
            // Stacks the banner, the date and counter bar, and the main content from top to
            // bottom.
            Column(modifier = Modifier.fillMaxSize()) {
            
            // ─── Top Banner ─────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(
                        Brush.horizontalGradient(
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
                // FillBounds stretches the banner over the whole 80dp box, so the gradient behind
                // it shows only through transparent parts of the image.
                Image(
                    painter = painterResource(id = R.drawable.banner),
                    contentDescription = "Banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                
                // Subtitle overlay
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The clickable comes before the padding, so the whole 48dp square reacts
                        // to touch while the icon is drawn 8dp inset.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Volver",
                            modifier = Modifier
                                .size(48.dp)
                                .clickable { onBackClick() }
                                .padding(8.dp),
                            tint = Color.White
                        )
                        
                        Spacer(modifier = Modifier.width(16.dp))
                        
                        Box(
                            modifier = Modifier
                                .size(60.dp)
                                .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                                .padding(8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("🍿", fontSize = 32.sp)
                        }
                    }
                    
                    // Guards both an empty season and an index past the end before reading the
                    // selected episode's name.
                    if (season.episodes.isNotEmpty() && selectedEpisodeIndex < season.episodes.size) {
                        Text(
                            text = season.episodes[selectedEpisodeIndex].nombre,
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }
            }

            // The date and counter bar appears only when the season has episodes.
            if (season.episodes.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5))
                        .padding(horizontal = 40.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "Elemento Agregado:",
                            color = Color(0xFF999999),
                            fontSize = 12.sp
                        )
                        Text(
                            text = currentDateText,
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The counter is 1-based: index 0 of 12 episodes reads "1 / 12".
                    Text(
                        text = "${selectedEpisodeIndex + 1} / ${season.episodes.size}",
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // ─── Main Content ───────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = if (isCompact) 16.dp else 40.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Left side: Episode Info
                Box(
                    modifier = Modifier
                        .weight(0.4f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Selected episode name
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .background(Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // This guard keeps the read below in range, because index 0 is invalid
                        // when the list is empty.
                        if (season.episodes.isNotEmpty()) {
                            Text(
                                text = season.episodes[selectedEpisodeIndex].nombre,
                                color = Color(0xFF666666),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }

                    // Episode list
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(top = 60.dp),
                        state = scrollState,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Clicks go through handleEpisodeSelection without force, so touch and
                        // mouse use the select-then-play order.
                        itemsIndexed(season.episodes) { index, episode ->
                            EpisodeListItem(
                                episode = episode,
                                isSelected = index == selectedEpisodeIndex,
                                onClick = { handleEpisodeSelection(index) }
                            )
                        }
                    }
                }
                
                // Right side: Series poster
                Box(
                    modifier = Modifier
                        .weight(0.6f)
                        .fillMaxHeight()
                        .padding(top = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The poster is 90% of the panel's height and its width follows the 0.67
                    // ratio: a 600dp panel gives about 540dp by 362dp. The blue background shows
                    // wherever the image does not cover it, such as before loading.
                    AsyncImage(
                        model = series.poster,
                        contentDescription = series.titulo_latino,
                        modifier = Modifier
                            .fillMaxHeight(0.9f)
                            .aspectRatio(0.67f)
                            .clip(RoundedCornerShape(16.dp))
                            .shadow(16.dp, RoundedCornerShape(16.dp))
                            .background(Color(0xFF1565C0)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}

/**
 * Draws one stateless episode row. Its selected look comes from isSelected, and the click is
 * passed straight to onClick.
 */
@Composable
fun EpisodeListItem(
    episode: Episode,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(
                if (isSelected) Color(0xFFB0B0B0) else Color(0xFFF5F5F5),
                RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // A selected row uses bold white text on the darker grey background, and other rows use
        // grey text on light grey.
        Text(
            text = episode.nombre,
            fontSize = 16.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            color = if (isSelected) Color.White else Color(0xFF666666)
        )
    }
}
