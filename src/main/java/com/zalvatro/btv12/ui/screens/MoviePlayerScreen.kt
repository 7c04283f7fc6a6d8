/*
 * Plays a movie's first video in one remembered ExoPlayer, with a row of on-screen controls and an
 * audio and subtitle panel, driven by remote keys on one focused Box. Every key press shows the
 * controls and restarts their hide countdown. While the panel is open, keys move a slot between
 * its audio and subtitle tabs and apply a track on Enter; otherwise Left and Right walk the
 * PlayerControl entries and Enter runs the highlighted one. Track lists hold (group index, label)
 * pairs from the player's current tracks, and the select functions map a list index back to its
 * group for a TrackSelectionOverride.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.utils.WatchProgressManager
import kotlinx.coroutines.delay

/**
 * Full-screen player for a movie or an episode. On leaving, the position goes to onProgress when
 * given (before onDismiss, which may clear the caller's state), otherwise to the movie's progress.
 */
@Composable
fun MoviePlayerScreen(movie: Movie, onDismiss: () -> Unit, onProgress: ((Long, Long) -> Unit)? = null) {
    val context = LocalContext.current
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            // first() throws on an empty videos list, so at least one video is required; only that
            // first URL is ever played.
            setMediaItem(MediaItem.fromUri(movie.videos.first().url))
            prepare()
            playWhenReady = true
        }
    }
    val focusRequester = remember { FocusRequester() }
    // The highlighted control starts on play/pause.
    val selectedControl = remember { mutableStateOf(PlayerControl.PLAY_PAUSE) }
    // Local play flag, flipped by the play/pause control and copied into playWhenReady; it starts
    // true to match the player, and nothing else in this code writes it.
    val isPlaying = remember { mutableStateOf(true) }
    val isZoomed = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    // Its number is never read; it serves only as the key of the hide-countdown effect.
    val controlsTimerTrigger = remember { mutableStateOf(0) }
    val showAudioSubtitleMenu = remember { mutableStateOf(false) }
    val currentMenuTab = remember { mutableStateOf(MenuTab.AUDIO) }
    val selectedMenuItemIndex = remember { mutableStateOf(0) }
    // Each pair holds a position in currentTracks.groups and a label; both lists are filled when
    // the panel opens.
    val audioTracks = remember { mutableStateOf(listOf<Pair<Int, String>>()) }
    val subtitleTracks = remember { mutableStateOf(listOf<Pair<Int, String>>()) }
    // Positions within audioTracks and subtitleTracks; -1 means no listed group is selected, which
    // for subtitles also means they are off.
    val currentAudioTrack = remember { mutableStateOf(0) }
    val currentSubtitleTrack = remember { mutableStateOf(-1) }
    val audioListState = rememberLazyListState()
    val subtitleListState = rememberLazyListState()

    // The player is released whenever the screen leaves, by Back or otherwise.
    DisposableEffect(exoPlayer) { onDispose { exoPlayer.release() } }
    // The Box must hold focus to receive remote keys.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Every key bumps the trigger, which restarts this 5 s countdown to hiding the controls.
    LaunchedEffect(controlsTimerTrigger.value) {
        delay(5000)
        // While the panel is open the countdown leaves the controls up; closing the panel bumps
        // the counter, so a new countdown starts then.
        if (!showAudioSubtitleMenu.value) showControls.value = false
    }
    LaunchedEffect(selectedMenuItemIndex.value, currentMenuTab.value) {
        // Keyed on slot and tab, this animates the open tab's list to item number
        // selectedMenuItemIndex so the highlighted row stays in view.
        if (showAudioSubtitleMenu.value) (if (currentMenuTab.value == MenuTab.AUDIO) audioListState else subtitleListState).animateScrollToItem(selectedMenuItemIndex.value)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Any key-down, even one not handled below, shows the controls and restarts the
                // countdown.
                showControls.value = true
                controlsTimerTrigger.value++
                if (showAudioSubtitleMenu.value) {
                    // Audio rows take slots 0..n-1; on the subtitles tab slot 0 is the off row.
                    val rows = if (currentMenuTab.value == MenuTab.AUDIO) audioTracks.value.size else subtitleTracks.value.size + 1
                    // For example, two subtitle tracks give rows = 3, so the slot runs from 0 to 2
                    // on that tab.
                    val slot = selectedMenuItemIndex.value
                    when (event.key) {
                        Key.Back, Key.Escape -> closeAudioSubtitleMenu(showAudioSubtitleMenu, showControls, controlsTimerTrigger)
                        Key.DirectionLeft, Key.DirectionRight -> {
                            // With only these two tabs either arrow flips between them, and the
                            // slot returns to the first row.
                            currentMenuTab.value = if (currentMenuTab.value == MenuTab.AUDIO) MenuTab.SUBTITLES else MenuTab.AUDIO
                            selectedMenuItemIndex.value = 0
                        }
                        Key.DirectionUp -> if (slot > 0) selectedMenuItemIndex.value = slot - 1
                        // Up and Down stop at the first and last row without wrapping.
                        Key.DirectionDown -> if (slot < rows - 1) selectedMenuItemIndex.value = slot + 1
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> when {
                            // An empty audio list gives rows = 0 while the slot is 0, so Enter
                            // does nothing instead of indexing a missing track.
                            slot >= rows -> {}
                            // The slot is passed straight through as the audio list index.
                            currentMenuTab.value == MenuTab.AUDIO -> AudioTrackSelectAction(slot, exoPlayer, audioTracks, currentAudioTrack, showAudioSubtitleMenu, showControls, controlsTimerTrigger)()
                            // The off row (slot 0) gives track -1, which turns subtitles off.
                            else -> SubtitleTrackSelectAction(slot - 1, exoPlayer, currentSubtitleTrack, subtitleTracks, showAudioSubtitleMenu, showControls, controlsTimerTrigger)()
                        }
                        else -> return@onKeyEvent false
                    }
                    // Every key the panel handles is consumed here, so it never also moves the
                    // control row below.
                    return@onKeyEvent true
                }
                when (event.key) {
                    // Left and Right stop at the first and last PlayerControl entry without
                    // wrapping, following the enum's declaration order.
                    Key.DirectionLeft -> selectedControl.value = PlayerControl.entries[(selectedControl.value.ordinal - 1).coerceAtLeast(0)]
                    Key.DirectionRight -> selectedControl.value = PlayerControl.entries[(selectedControl.value.ordinal + 1).coerceAtMost(PlayerControl.entries.size - 1)]
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> when (selectedControl.value) {
                        // Rewinds 10 s but never below zero: at 4 s it seeks to 0.
                        PlayerControl.REWIND -> exoPlayer.seekTo((exoPlayer.currentPosition - 10_000).coerceAtLeast(0))
                        PlayerControl.AUDIO -> {
                            // The lists are read from the player's current tracks each time the panel opens.
                            val groups = exoPlayer.currentTracks.groups
                            // Both lists are rebuilt from the player's tracks at this moment, so
                            // tracks that appear later show only when the panel is opened again.
                            audioTracks.value = tracksOfType(exoPlayer, C.TRACK_TYPE_AUDIO)
                            subtitleTracks.value = tracksOfType(exoPlayer, C.TRACK_TYPE_TEXT)
                            // it.first indexes the same groups collection that tracksOfType read;
                            // indexOfFirst gives -1 when no listed group is selected.
                            currentAudioTrack.value = audioTracks.value.indexOfFirst { groups[it.first].isSelected }
                            currentSubtitleTrack.value = subtitleTracks.value.indexOfFirst { groups[it.first].isSelected }
                            // The panel always opens on its first row, on whichever tab was open
                            // last.
                            selectedMenuItemIndex.value = 0
                            showAudioSubtitleMenu.value = true
                        }
                        PlayerControl.PLAY_PAUSE -> {
                            isPlaying.value = !isPlaying.value
                            // Playback follows the toggled flag, and the play/pause label changes
                            // with it.
                            exoPlayer.playWhenReady = isPlaying.value
                        }
                        // The AndroidView update block reads isZoomed, so toggling reapplies the
                        // resize mode on the next recomposition.
                        PlayerControl.ZOOM -> isZoomed.value = !isZoomed.value
                        // Skips ahead 10 s from the current position.
                        PlayerControl.FORWARD -> exoPlayer.seekTo(exoPlayer.currentPosition + 10_000)
                    }
                    Key.Back, Key.Escape -> {
                        val position = exoPlayer.currentPosition
                        // While the duration is unknown, ExoPlayer reports C.TIME_UNSET, a
                        // negative value, which becomes 0 here.
                        val duration = exoPlayer.duration.coerceAtLeast(0)
                        if (onProgress != null) onProgress(position, duration)
                        else WatchProgressManager.saveMovieProgress(context, movie, position, duration)
                        onDismiss()
                    }
                    else -> return@onKeyEvent false
                }
                // Handled keys are consumed; Up, Down and any other key fall into the else branch
                // above and pass on.
                true
            }
    ) {
        // The factory binds the view to the player once; update runs again on recomposition, where
        // ZOOM fills the frame by cropping and FIT shows the whole picture inside it.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; player = exoPlayer } },
            update = { it.resizeMode = if (isZoomed.value) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT },
            modifier = Modifier.fillMaxSize()
        )

        // The controls sit over the bottom of the video on a gradient from transparent to black.
        if (showControls.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                    .padding(32.dp)
            ) {
                Text(text = movie.titulo_latino, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // One chip per PlayerControl entry in declaration order; the highlighted one
                    // is cyan with black text.
                    PlayerControl.entries.forEach { control ->
                        val isSelected = selectedControl.value == control
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSelected) Color.Cyan else Color.Gray.copy(alpha = 0.3f))
                                .padding(horizontal = 24.dp, vertical = 12.dp)
                        ) {
                            Text(
                                text = when (control) {
                                    PlayerControl.REWIND -> "⏪ -10s"
                                    PlayerControl.AUDIO -> "🔊 Audio"
                                    // The label names what Enter will do, so while playing it
                                    // offers pause.
                                    PlayerControl.PLAY_PAUSE -> if (isPlaying.value) "⏸ Pausa" else "▶ Reproducir"
                                    // Likewise, while zoomed the label offers the switch back to
                                    // fit.
                                    PlayerControl.ZOOM -> if (isZoomed.value) "Ajustar" else "Zoom"
                                    PlayerControl.FORWARD -> "+10s ⏩"
                                },
                                color = if (isSelected) Color.Black else Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // The panel is drawn last, over the video and the controls, and receives the same state
        // holders the key handler changes.
        if (showAudioSubtitleMenu.value) {
            MoviePlayerControls(
                currentMenuTab, audioListState, exoPlayer, subtitleListState, audioTracks, currentAudioTrack,
                selectedMenuItemIndex, showAudioSubtitleMenu, showControls, controlsTimerTrigger, currentSubtitleTrack, subtitleTracks
            )
        }
    }
}

/** The player's current track groups of one type, as (group index, label) pairs. */
private fun tracksOfType(exoPlayer: ExoPlayer, type: Int): List<Pair<Int, String>> =
    exoPlayer.currentTracks.groups.withIndex().filter { it.value.type == type }.map { (i, group) ->
        i to (group.getTrackFormat(0).label ?: group.getTrackFormat(0).language ?: "Pista ${i + 1}")
    }

/** Applies subtitle track index of subtitleTracks, or turns subtitles off when index is -1. */
fun selectSubtitleTrack(
    exoPlayer: ExoPlayer,
    currentSubtitleTrack: MutableState<Int>,
    subtitleTracks: MutableState<List<Pair<Int, String>>>,
    index: Int
) {
    // The text type is disabled only for -1; any other index enables it again, so choosing a track
    // after turning subtitles off brings them back.
    val parameters = exoPlayer.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, index == -1)
    // The list index leads to a group position, and the override picks that group's first track:
    // with subtitleTracks [(3, "es"), (5, "en")], index 1 selects group 5, track 0.
    if (index != -1) parameters.setOverrideForType(TrackSelectionOverride(exoPlayer.currentTracks.groups[subtitleTracks.value[index].first].mediaTrackGroup, 0))
    exoPlayer.trackSelectionParameters = parameters.build()
    currentSubtitleTrack.value = index
}

/** Applies audio track index of audioTracks. */
fun selectAudioTrack(
    exoPlayer: ExoPlayer,
    currentAudioTrack: MutableState<Int>,
    audioTracks: MutableState<List<Pair<Int, String>>>,
    index: Int
) {
    // setOverrideForType replaces any earlier audio override, so only the newest choice applies,
    // using track 0 of the chosen group.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(exoPlayer.currentTracks.groups[audioTracks.value[index].first].mediaTrackGroup, 0))
        .build()
    currentAudioTrack.value = index
}

/** Closes the panel and shows the controls again with a fresh hide countdown. */
fun closeAudioSubtitleMenu(
    showAudioSubtitleMenu: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    controlsTimerTrigger: MutableState<Int>
) {
    showAudioSubtitleMenu.value = false
    showControls.value = true
    // Bumping the counter restarts the hide countdown, which can now hide the controls because the
    // panel is closed.
    controlsTimerTrigger.value++
}
