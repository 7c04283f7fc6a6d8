package com.zalvatro.btv12.ui.screens

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

/**
 * DisposableEffectResult para limpar recursos quando o composable sai da composição.
 * Libera o ExoPlayer e cancela os Jobs pendentes.
 */
class LiveTVScreenDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val hideControlsJob: MutableState<Job?>,
    private val reconnectJob: MutableState<Job?>,
    private val stuckBufferingJob: MutableState<Job?>
) : DisposableEffectResult {

    /**
     * Compose calls this once when the effect leaves the composition, so the player released here
     * must not be reused afterwards.
     */
    override fun dispose() {
        Log.d("LiveTVScreenDebug", "LiveTVScreen onDispose, liberando ExoPlayer.")
        exoPlayer.release()

        // Cancela os Jobs pendentes
        hideControlsJob.value?.cancel()
        // A null value means no job was started, and the safe call then skips it.
        reconnectJob.value?.cancel()
        stuckBufferingJob.value?.cancel()
    }
}
