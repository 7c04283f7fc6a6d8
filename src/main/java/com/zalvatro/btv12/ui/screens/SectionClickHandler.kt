/*
 * Lets one grid cell act as a click callback of type (Section) -> Unit. Each call passes the
 * screen's shared state to handleSectionClick, the same function that the Select key uses in
 * KeyEventHandler. The index is fixed when the handler is built, instead of read from
 * selectedSectionIndex at click time, so each cell needs its own instance.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvatro.btv12.data.model.Section

internal class SectionClickHandler(
    private val index: Int,
    private val isAccessBlocked: Boolean,
    private val showBlockOverlay: MutableState<Boolean>,
    private val selectedSectionIndex: MutableState<Int>,
    private val currentFocusArea: MutableState<FocusArea>,
    private val sections: State<List<Section>>,
    private val showFavorites: MutableState<Boolean>,
    private val showMovies: MutableState<Boolean>,
    private val showSeries: MutableState<Boolean>,
    private val moviesDirectApi: MutableState<String?>,
    private val showMoviesDirect: MutableState<Boolean>,
    private val liveTVTipo: MutableState<Int?>,
    private val showLiveTV: MutableState<Boolean>,
    private val onPinVerifiedAction: MutableState<(() -> Unit)?>,
    private val showPinDialog: MutableState<Boolean>
) : (Section) -> Unit {

    override fun invoke(section: Section) {
        // The last argument is the index fixed at construction. That is where this differs from
        // the keyboard path, which passes the current selection.
        handleSectionClick(
            isAccessBlocked, showBlockOverlay, selectedSectionIndex, currentFocusArea,
            sections, showFavorites, showMovies, showSeries, moviesDirectApi, showMoviesDirect,
            liveTVTipo, showLiveTV, onPinVerifiedAction, showPinDialog, index
        )
    }
}
