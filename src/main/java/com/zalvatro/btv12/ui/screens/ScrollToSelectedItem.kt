/*
 * Animates the list to the item at the current selection value, suspending until scrolling ends.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToSelectedItem(
    listState: LazyListState,
    selectedIndex: MutableState<Int>
) {
    listState.animateScrollToItem(selectedIndex.value)
}
