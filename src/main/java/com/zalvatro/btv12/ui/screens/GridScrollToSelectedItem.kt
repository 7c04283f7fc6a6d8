/*
 * Suspending callback that animates the grid so the item at the current selected index comes into
 * view.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GridScrollToSelectedItem(
    private val gridState: LazyGridState,
    private val selectedIndex: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads selectedIndex at run time, so the newest selection is the target, and suspends
        // until the scroll animation finishes.
        gridState.animateScrollToItem(selectedIndex.value)
    }
}
