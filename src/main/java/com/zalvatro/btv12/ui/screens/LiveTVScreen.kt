/*
 * Shows the live channels of one tipo as a list beside a mini player that can expand to full
 * screen. Channels load from CatalogRepository into one flat list; Up and Down move a preview
 * index, Enter commits it to the selected index, and an effect keyed on that channel's URL loads
 * the stream into the single remembered ExoPlayer. A player listener maps buffering, ready and
 * error events to a PlayerState, with delayed retries and a stuck-buffering timer. After a commit
 * a timer expands the player unless browsing resumed, and in full screen the info band hides after
 * a few seconds.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalvatro.btv12.data.model.LiveTVChannel
import com.zalvatro.btv12.data.repository.CatalogRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Retries allowed per stream before the screen gives up; the overlay shows the running count
 * against this number.
 */
private const val MAX_RECONNECT_ATTEMPTS = 3
/**
 * Wait before each retry reloads the stream.
 */
private const val RECONNECT_DELAY_MS = 3_000L
/**
 * How long the player may stay in buffering, with no other state change, before a retry is forced.
 */
private const val STUCK_BUFFERING_TIMEOUT_MS = 15_000L
/**
 * How long the full-screen channel info stays up after the last key press or the expansion.
 */
private const val HIDE_CONTROLS_DELAY_MS = 5_000L
/**
 * Quiet time after a channel is committed before the player expands to full screen.
 */
private const val AUTO_EXPAND_DELAY_MS = 10_000L

/**
 * Changing tipo reloads the channel list; onBack runs only when Back is pressed in the mini
 * layout.
 */
@Composable
fun LiveTVScreen(tipo: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    var channels by remember { mutableStateOf<List<LiveTVChannel>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var playerMode by remember { mutableStateOf(PlayerMode.MINI) }
    var playerState by remember { mutableStateOf(PlayerState.LOADING) }
    var showControls by remember { mutableStateOf(true) }
    var reconnectAttempts by remember { mutableStateOf(0) }
    // These four stay as MutableState objects rather than delegated vars because
    // ChannelClickAction and ChannelRowContent receive the holders themselves.
    val isNavigating = remember { mutableStateOf(false) }
    val previewChannelIndex = remember { mutableStateOf(0) }
    val selectedChannelIndex = remember { mutableStateOf(0) }
    val autoExpandTimer = remember { mutableStateOf(0L) }
    // Each holder keeps the last launched timer so the next launch can cancel it first, leaving at
    // most one of each kind pending.
    val hideControlsJob = remember { mutableStateOf<Job?>(null) }
    val reconnectJob = remember { mutableStateOf<Job?>(null) }
    val stuckBufferingJob = remember { mutableStateOf<Job?>(null) }
    // Built once for the life of the composable; playWhenReady = true makes every later prepare
    // start playing as soon as the stream is ready.
    val exoPlayer = remember { ExoPlayer.Builder(context).build().apply { playWhenReady = true } }

    // Retries the channel after a delay, a bounded number of times; then an unreachable stream
    // (an input/output error, or buffering that never ends) counts as offline, anything else as an error.
    fun reconnect(error: PlaybackException?) {
        // Cancelling both pending timers first keeps a stuck-buffering timeout or an earlier
        // scheduled retry from firing yet another reconnect on top of this one.
        stuckBufferingJob.value?.cancel()
        reconnectJob.value?.cancel()
        // The count rises 1, 2, 3 as retries are scheduled; a failure arriving with the count
        // already at 3 ends the attempts, so a stream gets three retries after its first failure.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            exoPlayer.stop()
            // The stuck-buffering path passes null, and a null error or null code name compares as
            // null != false, which is true, so it lands on OFFLINE; only a code name lacking the
            // IO prefix gives ERROR.
            playerState = if (error?.errorCodeName?.startsWith("ERROR_CODE_IO") != false) PlayerState.OFFLINE else PlayerState.ERROR
            return
        }
        reconnectAttempts++
        playerState = PlayerState.RECONNECTING
        reconnectJob.value = coroutineScope.launch {
            delay(RECONNECT_DELAY_MS)
            // stop keeps the current media item, so prepare reloads the same URL; a channel change
            // replaces the item through setMediaItem instead.
            exoPlayer.stop()
            exoPlayer.prepare()
        }
    }

    // Muestra la información del canal en pantalla completa y la oculta tras un rato
    fun showControlsNow() {
        showControls = true
        hideControlsJob.value?.cancel()
        hideControlsJob.value = coroutineScope.launch {
            delay(HIDE_CONTROLS_DELAY_MS)
            showControls = false
        }
    }

    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state change disarms the stuck timer and only a fresh entry into BUFFERING
                // rearms it, so the timeout needs one unbroken buffering spell.
                stuckBufferingJob.value?.cancel()
                if (playbackState == Player.STATE_BUFFERING) {
                    // During a retry the state stays RECONNECTING, so the overlay keeps showing
                    // the attempt count rather than the plain loading text.
                    if (playerState != PlayerState.RECONNECTING) playerState = PlayerState.LOADING
                    stuckBufferingJob.value = coroutineScope.launch {
                        delay(STUCK_BUFFERING_TIMEOUT_MS)
                        reconnect(null)
                    }
                } else if (playbackState == Player.STATE_READY) {
                    // Reaching READY gives the stream a fresh full set of retries for any later
                    // failure.
                    reconnectAttempts = 0
                    playerState = PlayerState.PLAYING
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                reconnect(error)
            }
        })
        // The block's last expression must be a DisposableEffectResult, so this call supplies what
        // runs when the effect leaves; it gets the player and all three job holders.
        LiveTVScreenDisposeEffect(exoPlayer, hideControlsJob, reconnectJob, stuckBufferingJob)
    }

    // Keyed on tipo, so a new tipo reloads. Categories are concatenated in order, and every
    // channel index on this screen points into that flat list. On failure channels keep their
    // previous value and the message shows above the list.
    LaunchedEffect(tipo) {
        try {
            channels = CatalogRepository(context).getLiveTV(tipo).categorias.flatMap { it.contenido }
        } catch (e: Exception) {
            errorMessage = "Error al cargar los canales: ${e.message}"
        }
    }

    LaunchedEffect(Unit) {
        // The Box must hold focus for its onKeyEvent handler to receive remote keys.
        focusRequester.requestFocus()
    }

    // Reproduce el canal seleccionado
    val playingChannel = channels.getOrNull(selectedChannelIndex.value)
    // Keyed on the URL, not the index: the first load plays index 0 as soon as channels arrive,
    // and committing another row with the same URL does not reload. With no channels the key is
    // null and nothing runs.
    LaunchedEffect(playingChannel?.url_video) {
        if (playingChannel != null) {
            // A retry still waiting would otherwise stop and re-prepare the player after the new
            // item is set; zeroing the count gives the new stream its full set of retries.
            reconnectJob.value?.cancel()
            reconnectAttempts = 0
            playerState = PlayerState.LOADING
            exoPlayer.setMediaItem(MediaItem.fromUri(playingChannel.url_video))
            exoPlayer.prepare()
        }
    }

    // Sin navegar durante un rato tras elegir un canal, el reproductor pasa a pantalla completa
    LaunchedEffect(autoExpandTimer.value) {
        // Zero is the start value, so nothing expands before the first commit. Each commit writes
        // a new timestamp, which restarts this effect and cancels the earlier wait; if Up or Down
        // was pressed during the wait, isNavigating is true and the player stays small.
        if (autoExpandTimer.value > 0L) {
            delay(AUTO_EXPAND_DELAY_MS)
            if (!isNavigating.value) playerMode = PlayerMode.FULLSCREEN
        }
    }

    LaunchedEffect(playerMode) {
        // Entering full screen reveals the channel info and starts its hide countdown.
        if (playerMode == PlayerMode.FULLSCREEN) showControlsNow()
    }

    LaunchedEffect(previewChannelIndex.value) {
        // The list scrolls to follow the previewed row; this is skipped while the list is empty.
        if (channels.isNotEmpty()) scrollToSelectedItem(listState, previewChannelIndex)
    }

    // For example, a 960 dp wide screen gives a mini player of 384 dp by 216 dp, a 16:9 box.
    val miniPlayerWidth = (configuration.screenWidthDp * 0.4f).dp
    val miniPlayerHeight = miniPlayerWidth * 9f / 16f
    // While navigating, the info shows the previewed channel; otherwise the one playing.
    val infoChannel = if (isNavigating.value) channels.getOrNull(previewChannelIndex.value) else playingChannel
    // Rebuilt on each recomposition from the shared state holders; the LazyColumn below calls it
    // with its item scope and each row index.
    val channelRowContent = ChannelRowContent(
        channels, 40.dp, isNavigating, previewChannelIndex, selectedChannelIndex,
        autoExpandTimer, 160.dp, 12.sp
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent {
                // Only key-down is handled; key-up and other event types return false and pass on.
                if (it.type == KeyEventType.KeyDown) {
                    when {
                        it.key == Key.Back || it.key == Key.Escape -> {
                            // Back steps out of full screen first, so leaving the screen takes a
                            // second Back from the mini layout.
                            if (playerMode == PlayerMode.FULLSCREEN) playerMode = PlayerMode.MINI else onBack()
                            true
                        }
                        // In full screen every other key is consumed just to bring the info back,
                        // so arrows and Enter cannot change the channel there.
                        playerMode == PlayerMode.FULLSCREEN -> {
                            showControlsNow()
                            true
                        }
                        it.key == Key.DirectionUp || it.key == Key.DirectionDown -> {
                            // Moving only previews a row; the playing channel stays until Enter.
                            if (channels.isNotEmpty()) {
                                isNavigating.value = true
                                val step = if (it.key == Key.DirectionUp) -1 else 1
                                // coerceIn stops at the ends without wrapping: with 5 channels,
                                // Down at index 4 stays at 4 and Up at 0 stays at 0. The
                                // isNotEmpty check matters because coerceIn(0, -1) throws on an
                                // empty list.
                                previewChannelIndex.value = (previewChannelIndex.value + step).coerceIn(0, channels.size - 1)
                            }
                            true
                        }
                        it.key == Key.Enter || it.key == Key.NumPadEnter || it.key == Key.DirectionCenter -> {
                            // Enter on the playing channel expands it; on another one it plays it.
                            if (previewChannelIndex.value == selectedChannelIndex.value) {
                                isNavigating.value = false
                                playerMode = PlayerMode.FULLSCREEN
                            } else {
                                // Builds the action with the preview index and runs it at once,
                                // which also restarts the auto-expand countdown.
                                ChannelClickAction(
                                    previewChannelIndex.value, previewChannelIndex,
                                    selectedChannelIndex, isNavigating, autoExpandTimer
                                )()
                            }
                            true
                        }
                        else -> false
                    }
                } else false
            }
    ) {
        if (playerMode == PlayerMode.MINI) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The player box is drawn later in the same Box at its top-left corner, so this
                // spacer pushes the messages and the list below it with an 8 dp gap.
                Spacer(modifier = Modifier.height(miniPlayerHeight + 8.dp))
                errorMessage?.let { Text(it, color = Color.Red, fontSize = 14.sp, modifier = Modifier.padding(8.dp)) }
                if (channels.isEmpty() && errorMessage == null) {
                    Text("Cargando canales...", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(8.dp))
                }
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    items(channels.size) { index -> channelRowContent(this, index) }
                }
            }
        }

        // Drawn after the list so it sits on top of it; in the mini layout it stays in the Box's
        // top-left corner.
        Box(
            modifier = if (playerMode == PlayerMode.FULLSCREEN) Modifier.fillMaxSize()
            else Modifier.size(miniPlayerWidth, miniPlayerHeight)
        ) {
            // The factory runs once and binds the view to the shared player; the built-in
            // controller is off because the outer Box handles the keys.
            AndroidView(
                factory = { PlayerView(it).apply { player = exoPlayer; useController = false } },
                modifier = Modifier.fillMaxSize()
            )
            // For example, during the second retry the overlay reads "Reconectando... (2/3)";
            // PLAYING shows no text.
            val stateText = when (playerState) {
                PlayerState.PLAYING -> null
                PlayerState.LOADING -> "Cargando..."
                PlayerState.RECONNECTING -> "Reconectando... ($reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)"
                PlayerState.ERROR -> "Error al reproducir el canal"
                PlayerState.OFFLINE -> "Canal fuera de línea"
            }
            stateText?.let {
                Text(it, color = Color.White, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
            }
        }

        // Información del canal: junto al reproductor pequeño, o sobre la pantalla completa mientras se muestra
        if (infoChannel != null && (playerMode == PlayerMode.MINI || showControls)) {
            // In the mini layout the info sits to the right of the player through a start padding
            // of its width plus 16 dp; in full screen it becomes a translucent band along the
            // bottom.
            Column(
                modifier = if (playerMode == PlayerMode.MINI) Modifier.padding(start = miniPlayerWidth + 16.dp, top = 16.dp)
                else Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(24.dp)
            ) {
                Text(infoChannel.nombre, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Ahora: ${infoChannel.getSafeCurrentProgram()}", color = Color.White, fontSize = 14.sp)
                Text("Después: ${infoChannel.getSafeNextProgram()}", color = Color(0xFFAAAAAA), fontSize = 14.sp)
            }
        }
    }
}
