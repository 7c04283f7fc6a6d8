/*
 * Handles key presses on the movie details screen. It moves a selection over four actions arranged
 * as a two-by-two grid and runs the chosen action on confirm. Only key-down events count, and the
 * return value tells the caller whether the event was consumed. The selection lives in a
 * MutableState shared with the screen. Confirming PLAY only sets the showPlayer flag.
 */
package com.zalvatro.btv12.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.zalvatro.btv12.data.model.Movie

internal class MovieDetailsScreenKeyHandler(
    private val onBackClick: () -> Unit,
    private val selectedAction: MutableState<MovieAction>,
    private val showPlayer: MutableState<Boolean>,
    private val context: Context,
    private val movie: Movie,
    private val isFavorite: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Without this check, both the key-down and the key-up of one press would act, so each
        // press would move twice. Key-up events pass through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            // The grid has PLAY top-left, ADD_TO_FAVORITES top-right, DOWNLOAD below PLAY and
            // MORE_FOR_YOU below ADD_TO_FAVORITES. A move past the edge keeps the current action
            // but still consumes the key. For example, Up from PLAY stays on PLAY.
            Key.DirectionUp, Key.W -> {
                selectedAction.value = when (selectedAction.value) {
                    MovieAction.DOWNLOAD -> MovieAction.PLAY
                    MovieAction.MORE_FOR_YOU -> MovieAction.ADD_TO_FAVORITES
                    else -> selectedAction.value
                }
                true
            }
            Key.DirectionDown, Key.S -> {
                selectedAction.value = when (selectedAction.value) {
                    MovieAction.PLAY -> MovieAction.DOWNLOAD
                    MovieAction.ADD_TO_FAVORITES -> MovieAction.MORE_FOR_YOU
                    else -> selectedAction.value
                }
                true
            }
            Key.DirectionLeft, Key.A -> {
                selectedAction.value = when (selectedAction.value) {
                    MovieAction.MORE_FOR_YOU -> MovieAction.DOWNLOAD
                    MovieAction.ADD_TO_FAVORITES -> MovieAction.PLAY
                    else -> selectedAction.value
                }
                true
            }
            Key.DirectionRight, Key.D -> {
                selectedAction.value = when (selectedAction.value) {
                    MovieAction.DOWNLOAD -> MovieAction.MORE_FOR_YOU
                    MovieAction.PLAY -> MovieAction.ADD_TO_FAVORITES
                    else -> selectedAction.value
                }
                true
            }
            // Confirm is consumed for every action, though only PLAY and ADD_TO_FAVORITES change
            // anything here.
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                when (selectedAction.value) {
                    MovieAction.PLAY -> showPlayer.value = true
                    MovieAction.ADD_TO_FAVORITES -> toggleFavorite(context, movie, isFavorite)
                    else -> {}
                }
                true
            }
            // Back is consumed after the callback, so it does not also reach other handlers.
            Key.Back, Key.Escape -> {
                onBackClick()
                true
            }
            else -> false
        }
    }
}
