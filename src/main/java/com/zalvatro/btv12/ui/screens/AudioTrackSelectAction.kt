package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Click action for one audio track; index is the track's position in audioTracks, which is also
 * its menu slot.
 */
internal class AudioTrackSelectAction(

    private val index: Int,

    private val exoPlayer: ExoPlayer,

    private val audioTracks: MutableState<List<Pair<Int, String>>>,

    private val currentAudioTrack: MutableState<Int>,

    private val showAudioSubtitleMenu: MutableState<Boolean>,

    private val showControls: MutableState<Boolean>,

    private val controlsTimerTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
                            selectAudioTrack(exoPlayer, currentAudioTrack, audioTracks, index)
                            closeAudioSubtitleMenu(showAudioSubtitleMenu, showControls, controlsTimerTrigger)
    }
}
