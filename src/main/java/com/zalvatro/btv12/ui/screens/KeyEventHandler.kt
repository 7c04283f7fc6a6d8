/*
 * Turns key-down events from the D-pad, WASD and Enter keys into changes of shared Compose state
 * for a screen with a button row above a grid of sections, four to a row. The handler holds the
 * same MutableState objects the screen reads, so each change here shows up when the screen
 * recomposes. The block, PIN and update overlays take priority over navigation. Select is passed
 * on to handleButtonClick or handleSectionClick, depending on which area has focus. Returning true
 * marks an event as consumed.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zalvatro.btv12.data.model.Section

internal class KeyEventHandler(
    private val showBlockOverlay: MutableState<Boolean>,
    private val showPinDialog: MutableState<Boolean>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val currentFocusArea: MutableState<FocusArea>,
    private val selectedSectionIndex: MutableState<Int>,
    private val sections: State<List<Section>>,
    private val selectedButton: MutableState<SelectedButton>,
    private val isAccessBlocked: Boolean,
    private val showFavorites: MutableState<Boolean>,
    private val showMovies: MutableState<Boolean>,
    private val showSeries: MutableState<Boolean>,
    private val moviesDirectApi: MutableState<String?>,
    private val showMoviesDirect: MutableState<Boolean>,
    private val liveTVTipo: MutableState<Int?>,
    private val showLiveTV: MutableState<Boolean>,
    private val onPinVerifiedAction: MutableState<(() -> Unit)?>
) : (KeyEvent) -> Boolean {

    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown) {
            // While an overlay or dialog is open, every key press is consumed here
            if (showBlockOverlay.value || showPinDialog.value || showUpdateDialog.value) {
                // The overlay branch comes before the navigation keys, so no arrow or Enter press
                // can move the grid or the buttons while an overlay or dialog is open.
                return handleOverlayKeys(keyEvent)
            }

            when (keyEvent.key) {
                Key.DirectionUp, Key.W -> {
                    handleUpKey()
                    return true
                }
                Key.DirectionDown, Key.S -> {
                    handleDownKey()
                    return true
                }
                Key.DirectionRight, Key.D -> {
                    handleRightKey()
                    return true
                }
                Key.DirectionLeft, Key.A -> {
                    handleLeftKey()
                    return true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    handleSelectKey()
                    return true
                }
            }
        }
        // Key-up events and unmapped keys, including Back when no overlay is open, return false,
        // so they are left for other handlers.
        return false
    }

    private fun handleOverlayKeys(keyEvent: KeyEvent): Boolean {
        when {
            // Only the block overlay reacts to keys here: Back or Escape closes it, and Enter or
            // center closes it and opens settings. The PIN and update dialogs get no state change
            // from this method.
            showBlockOverlay.value && (keyEvent.key == Key.Back || keyEvent.key == Key.Escape) -> {
                showBlockOverlay.value = false
            }
            showBlockOverlay.value && (keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionCenter) -> {
                showBlockOverlay.value = false
                showSettings.value = true
            }
        }
        // This returns true even when nothing changed, so keys under an overlay never reach the
        // grid or the buttons.
        return true
    }

    // Up and down move the section selection by four, one row of the grid
    private fun handleUpKey() {
        if (currentFocusArea.value == FocusArea.SECTIONS) {
            // Example: index 5 becomes 1. Index 2 has no row above it, so focus moves to the
            // buttons and the index stays at 2. Up does nothing while the buttons have focus.
            if (selectedSectionIndex.value - 4 >= 0) {
                selectedSectionIndex.value -= 4
            } else {
                currentFocusArea.value = FocusArea.BUTTONS
            }
        }
    }

    private fun handleDownKey() {
        if (currentFocusArea.value == FocusArea.BUTTONS) {
            // Focus goes back to the sections at the index it had before, not at zero.
            currentFocusArea.value = FocusArea.SECTIONS
        } else if (selectedSectionIndex.value + 4 < sections.value.size) {
            selectedSectionIndex.value += 4
        }
    }

    private fun handleRightKey() {
        if (currentFocusArea.value == FocusArea.BUTTONS) {
            // With the buttons focused, Right always picks SETTINGS and Left always picks
            // DESCARGAS.
            selectedButton.value = SelectedButton.SETTINGS
        } else if (sections.value.isNotEmpty()) {
            selectedSectionIndex.value = minOf(selectedSectionIndex.value + 1, sections.value.size - 1)
        }
    }

    private fun handleLeftKey() {
        if (currentFocusArea.value == FocusArea.BUTTONS) {
            selectedButton.value = SelectedButton.DESCARGAS
        } else {
            // Clamping at 0 keeps the index at 0 or above, even when the list is empty.
            selectedSectionIndex.value = maxOf(selectedSectionIndex.value - 1, 0)
        }
    }

    private fun handleSelectKey() {
        if (currentFocusArea.value == FocusArea.BUTTONS) {
            handleButtonClick(selectedButton, currentFocusArea, showSettings, selectedButton.value)
        } else {
            handleSectionClick(
                isAccessBlocked, showBlockOverlay, selectedSectionIndex, currentFocusArea,
                sections, showFavorites, showMovies, showSeries, moviesDirectApi, showMoviesDirect,
                liveTVTipo, showLiveTV, onPinVerifiedAction, showPinDialog, selectedSectionIndex.value
            )
        }
    }
}
