/*
 * Renders one subtitle track row, placed after the "off" row in the same menu. The label comes
 * from items at the given index. Selection compares the raw index with currentSubtitleTrack, and
 * focus compares the index plus one with selectedMenuItemIndex. The click is a remembered
 * SubtitleTrackSelectAction that carries the same player and menu states as the audio rows.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

/** Item content for subtitle track items. */
class SubtitleTrackItemContent(

    private val items: List<Pair<Int, String>>,

    private val exoPlayer: ExoPlayer,

    private val currentSubtitleTrack: MutableState<Int>,

    private val selectedMenuItemIndex: MutableState<Int>,

    private val subtitleTracks: MutableState<List<Pair<Int, String>>>,

    private val showAudioSubtitleMenu: MutableState<Boolean>,

    private val showControls: MutableState<Boolean>,

    private val controlsTimerTrigger: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                    val item = items[i]
                    val text = item.second
                    // Selection uses the unshifted index, so currentSubtitleTrack holds list
                    // positions and keeps -1 for "off"; the track at i = 0 is selected when the
                    // state is 0.
                    val isSelected = i == currentSubtitleTrack.value
                    // menu slot 0 is the "off" entry
                    val menuItemIndex = i + 1
                    // Example: when selectedMenuItemIndex is 1, the first track (i = 0) is
                    // focused, while 0 focuses the "off" row instead.
                    val isFocused = selectedMenuItemIndex.value == menuItemIndex
                    // Keyed on exoPlayer and i, so each row keeps its action across
                    // recompositions.
                    val onClick = remember(exoPlayer, i) {
                        SubtitleTrackSelectAction(
                            index = i,
                            exoPlayer = exoPlayer,
                            currentSubtitleTrack = currentSubtitleTrack,
                            subtitleTracks = subtitleTracks,
                            showAudioSubtitleMenu = showAudioSubtitleMenu,
                            showControls = showControls,
                            controlsTimerTrigger = controlsTimerTrigger
                        )
                    }
                    AudioSubtitleMenuItem(
                        text = text,
                        isSelected = isSelected,
                        isFocused = isFocused,
                        onClick = onClick
                    )

    }
}
