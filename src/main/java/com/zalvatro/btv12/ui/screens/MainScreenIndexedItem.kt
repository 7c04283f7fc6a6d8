/*
 * Draws one section card for a lazy grid cell and highlights it when focus is in the sections area
 * at that cell's index. A click goes to a SectionClickHandler built from the screen's shared state
 * holders. The handler receives the holders themselves, so its writes reach every other reader of
 * the same state. The grid calls invoke with each cell's index into the item list given at
 * construction.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zalvatro.btv12.data.model.Section
import com.zalvatro.btv12.ui.components.SectionCard

internal class MainScreenIndexedItem(
    private val items: List<Any?>,
    private val isAccessBlocked: Boolean,
    private val sections: State<List<Section>>,
    private val currentFocusArea: MutableState<FocusArea>,
    private val selectedSectionIndex: MutableState<Int>,
    private val showBlockOverlay: MutableState<Boolean>,
    private val showFavorites: MutableState<Boolean>,
    private val showMovies: MutableState<Boolean>,
    private val showSeries: MutableState<Boolean>,
    private val moviesDirectApi: MutableState<String?>,
    private val showMoviesDirect: MutableState<Boolean>,
    private val liveTVTipo: MutableState<Int?>,
    private val showLiveTV: MutableState<Boolean>,
    private val onPinVerifiedAction: MutableState<(() -> Unit)?>,
    private val showPinDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a Section, or this cast throws.
        val section = items[index] as Section
        // Both tests are needed: a matching index alone does not highlight the card while focus is
        // in another area.
        val isSelected =
            currentFocusArea.value == FocusArea.SECTIONS && index == selectedSectionIndex.value
        // The handler is rebuilt only when the blocked flag, the sections holder or the index
        // changes. A change to any other constructor argument alone leaves the earlier handler in
        // place.
        val onClick = remember(isAccessBlocked, sections, index) {
            SectionClickHandler(
                index = index,
                isAccessBlocked = isAccessBlocked,
                showBlockOverlay = showBlockOverlay,
                selectedSectionIndex = selectedSectionIndex,
                currentFocusArea = currentFocusArea,
                sections = sections,
                showFavorites = showFavorites,
                showMovies = showMovies,
                showSeries = showSeries,
                moviesDirectApi = moviesDirectApi,
                showMoviesDirect = showMoviesDirect,
                liveTVTipo = liveTVTipo,
                showLiveTV = showLiveTV,
                onPinVerifiedAction = onPinVerifiedAction,
                showPinDialog = showPinDialog
            )
        }

        SectionCard(
            section = section,
            isSelected = isSelected,
            onClick = onClick
        )
    }
}
