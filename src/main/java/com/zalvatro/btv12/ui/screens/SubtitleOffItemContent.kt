/*
 * Draws the fixed "Desactivado" row at the top of the subtitle menu. The row is selected when
 * currentSubtitleTrack holds -1 and focused when selectedMenuItemIndex is 0. Clicking it selects
 * track -1 and then closes the menu with the same two helpers that SubtitleTrackSelectAction
 * calls.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitleOffItemContent(

    private val exoPlayer: ExoPlayer,

    private val currentSubtitleTrack: MutableState<Int>,

    private val selectedMenuItemIndex: MutableState<Int>,

    private val subtitleTracks: MutableState<List<Pair<Int, String>>>,

    private val showAudioSubtitleMenu: MutableState<Boolean>,

    private val showControls: MutableState<Boolean>,

    private val controlsTimerTrigger: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                    val isSelected = currentSubtitleTrack.value == -1
                    // This row is always slot 0, which is why SubtitleTrackItemContent shifts
                    // every real track down by one.
                    val menuItemIndex = 0
                    val isFocused = selectedMenuItemIndex.value == menuItemIndex
                    // Keyed on exoPlayer alone because the row has no index, so the lambda is
                    // rebuilt only when the player changes.
                    val onClick = remember(exoPlayer) {
                        {
                            // -1 turns subtitles off
                            selectSubtitleTrack(exoPlayer, currentSubtitleTrack, subtitleTracks, -1)
                            // The menu is closed only after the selection call has run.
                            closeAudioSubtitleMenu(showAudioSubtitleMenu, showControls, controlsTimerTrigger)
                        }
                    }
                    AudioSubtitleMenuItem(
                        text = "Desactivado",
                        isSelected = isSelected,
                        isFocused = isFocused,
                        onClick = onClick
                    )

    }
}
