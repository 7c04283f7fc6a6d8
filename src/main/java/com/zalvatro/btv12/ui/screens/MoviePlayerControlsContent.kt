/*
 * Draws the audio and subtitle picker that sits over the movie player. The caller owns every piece
 * of state as a MutableState or LazyListState and passes it in. The tab row writes currentMenuTab,
 * and the body reads it to show either the audio list or the subtitle list. Each list row comes
 * from a content factory that receives the player and all the shared state, so choosing a track
 * and closing the menu happen there, not here. AudioSubtitleMenuItem draws one row and shows two
 * separate flags: the track that is chosen and the row under the D-pad.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

/**
 * Has no local state of its own. Each tap or track choice writes straight into the caller's
 * MutableState objects, so the caller recomposes with the new values.
 */
@Composable
fun MoviePlayerControls(
    currentMenuTab: MutableState<MenuTab>,
    audioListState: LazyListState,
    exoPlayer: ExoPlayer,
    subtitleListState: LazyListState,
    audioTracks: MutableState<List<Pair<Int, String>>>,
    currentAudioTrack: MutableState<Int>,
    selectedMenuItemIndex: MutableState<Int>,
    showAudioSubtitleMenu: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    controlsTimerTrigger: MutableState<Int>,
    currentSubtitleTrack: MutableState<Int>,
    subtitleTracks: MutableState<List<Pair<Int, String>>>
) {
    // Covers the whole screen with a 70% black scrim and centres the panel on it, which dims the
    // video behind the menu.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center
    ) {
        // The panel has a fixed size of 700×500 dp. After 24 dp of padding on each side, its
        // content area is 652×452 dp. The title and tab row take their natural height, and the
        // content Box below gets whatever height is left.
        Column(
            modifier = Modifier
                .width(700.dp)
                .height(500.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF1E1E1E))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Título
            Text(
                text = "Audio y Subtítulos",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            // Both tabs use weight(1f) with 16 dp between them, so each one is (652 − 16) / 2 =
            // 318 dp wide. Tapping a tab only changes currentMenuTab; the list below switches on
            // the next recomposition.
            Row(
                modifier = Modifier
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Pestaña Audio
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (currentMenuTab.value == MenuTab.AUDIO) Color.Cyan else Color.Gray.copy(alpha = 0.3f))
                        .clickable { currentMenuTab.value = MenuTab.AUDIO },
                    contentAlignment = Alignment.Center
                ) {
                    // This Text sets no colour, so it uses the default content colour of the
                    // surrounding theme on top of either tab background.
                    Text(
                        "🔊 Audio",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Pestaña Subtítulos
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (currentMenuTab.value == MenuTab.SUBTITLES) Color.Cyan else Color.Gray.copy(alpha = 0.3f))
                        .clickable { currentMenuTab.value = MenuTab.SUBTITLES },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "💬 Subtítulos",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Contenido según tab actual
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Only AUDIO selects the audio list. Every other value of currentMenuTab falls
                // through to the subtitle list.
                if (currentMenuTab.value == MenuTab.AUDIO) {
                    // The caller holds a separate LazyListState for each tab, so each list keeps
                    // its own scroll position after the user switches tabs and back.
                    LazyColumn(state = audioListState) {
                        // The track list is read once here and handed to the key, the content type
                        // and the rows, so all of them see the same snapshot of the list during
                        // this composition.
                        val audioList = audioTracks.value
                        // The key lambda uses each pair's Int as the track identity. Compose
                        // requires item keys within one lazy list to be unique. The factory
                        // returns a function that is then called with this item scope and the row
                        // index.
                        items(audioList.size, AudioTrackItemKey({ _, track -> track.first }, audioList), AudioTrackItemType(audioList)) { index ->
                            AudioTrackItemContent(
                                items = audioList,
                                exoPlayer = exoPlayer,
                                currentAudioTrack = currentAudioTrack,
                                selectedMenuItemIndex = selectedMenuItemIndex,
                                audioTracks = audioTracks,
                                showAudioSubtitleMenu = showAudioSubtitleMenu,
                                showControls = showControls,
                                controlsTimerTrigger = controlsTimerTrigger
                            )(this, index)
                        }
                    }
                } else {
                    // SUBTITLES
                    LazyColumn(state = subtitleListState) {
                        // Entrada fija para desactivar los subtítulos, antes de las pistas
                        item {
                            // The "off" entry always takes list position 0. As a result, subtitle
                            // track i appears at position i + 1 in subtitleListState, while audio
                            // track i appears at position i.
                            SubtitleOffItemContent(
                                exoPlayer = exoPlayer,
                                currentSubtitleTrack = currentSubtitleTrack,
                                selectedMenuItemIndex = selectedMenuItemIndex,
                                subtitleTracks = subtitleTracks,
                                showAudioSubtitleMenu = showAudioSubtitleMenu,
                                showControls = showControls,
                                controlsTimerTrigger = controlsTimerTrigger
                            )(this)
                        }
                        // The subtitle list is read after the fixed entry is declared. An empty
                        // list still leaves the menu with its single "off" row.
                        val subtitleList = subtitleTracks.value
                        // Works the same way as the audio items above: the key comes from each
                        // pair's Int, and the returned content function is called with this scope
                        // and the row index.
                        items(subtitleList.size, SubtitleTrackItemKey({ _, track -> track.first }, subtitleList), SubtitleTrackItemType(subtitleList)) { index ->
                            SubtitleTrackItemContent(
                                items = subtitleList,
                                exoPlayer = exoPlayer,
                                currentSubtitleTrack = currentSubtitleTrack,
                                selectedMenuItemIndex = selectedMenuItemIndex,
                                subtitleTracks = subtitleTracks,
                                showAudioSubtitleMenu = showAudioSubtitleMenu,
                                showControls = showControls,
                                controlsTimerTrigger = controlsTimerTrigger
                            )(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** One row of the audio/subtitle panel: the chosen track is ticked, the D-pad slot is highlighted. */
@Composable
fun AudioSubtitleMenuItem(text: String, isSelected: Boolean, isFocused: Boolean, onClick: () -> Unit) {
    // The first padding sits outside the clipped, clickable area and spaces the rows apart. The
    // last padding sits inside it, so the 16 dp margin around the text is part of both the
    // highlight and the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) Color.Cyan.copy(alpha = 0.3f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        // Being selected changes only the text, which gets a tick prefix and turns cyan. Being
        // focused changes only the background, so a row can show both states at once.
        Text(
            text = if (isSelected) "✓ $text" else text,
            color = if (isSelected) Color.Cyan else Color.White,
            fontSize = 20.sp
        )
    }
}
