/*
 * Click action for one subtitle row, kept as an object so a composable can remember it per index.
 * Invoking it passes the stored index to selectSubtitleTrack, then closes the menu through
 * closeAudioSubtitleMenu.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitleTrackSelectAction(

    private val index: Int,

    private val exoPlayer: ExoPlayer,

    private val currentSubtitleTrack: MutableState<Int>,

    private val subtitleTracks: MutableState<List<Pair<Int, String>>>,

    private val showAudioSubtitleMenu: MutableState<Boolean>,

    private val showControls: MutableState<Boolean>,

    private val controlsTimerTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
                            selectSubtitleTrack(exoPlayer, currentSubtitleTrack, subtitleTracks, index)
                            closeAudioSubtitleMenu(showAudioSubtitleMenu, showControls, controlsTimerTrigger)
    }
}
