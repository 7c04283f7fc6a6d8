/*
 * Renders one row of the audio track menu inside a lazy list. It takes the label from items at the
 * given index, marks the row selected when that index equals currentAudioTrack and focused when it
 * equals selectedMenuItemIndex, and gives AudioSubtitleMenuItem a remembered click action.
 * Selection, focus and menu visibility all live in MutableState values passed in by the caller, so
 * reading them here makes the row recompose when they change.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

/** Item content for audio track items. */
class AudioTrackItemContent(

    private val items: List<Pair<Int, String>>,

    private val exoPlayer: ExoPlayer,

    private val currentAudioTrack: MutableState<Int>,

    private val selectedMenuItemIndex: MutableState<Int>,

    private val audioTracks: MutableState<List<Pair<Int, String>>>,

    private val showAudioSubtitleMenu: MutableState<Boolean>,

    private val showControls: MutableState<Boolean>,

    private val controlsTimerTrigger: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                    val item = items[i]
                    val text = item.second
                    // currentAudioTrack is compared with the list position i, not with the Int in
                    // the pair, so it must hold a position in items.
                    val isSelected = i == currentAudioTrack.value
                    // Audio rows have no leading "off" entry, so the menu slot equals the list
                    // index; row 2 is focused when selectedMenuItemIndex is 2.
                    val menuItemIndex = i
                    val isFocused = selectedMenuItemIndex.value == menuItemIndex
                    // Keyed on exoPlayer and i only, so the same action object is reused across
                    // recompositions while both stay equal.
                    val onClick = remember(exoPlayer, i) {
                        AudioTrackSelectAction(
                            index = i,
                            exoPlayer = exoPlayer,
                            audioTracks = audioTracks,
                            currentAudioTrack = currentAudioTrack,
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
