package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Commits the tapped (or entered) channel row: the preview and the selection both move to it,
 * navigation ends and the auto-expand timer restarts from now.
 */
internal class ChannelClickAction(
    private val index: Int,
    private val previewChannelIndex: MutableState<Int>,
    private val selectedChannelIndex: MutableState<Int>,
    private val isNavigating: MutableState<Boolean>,
    private val autoExpandTimer: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        previewChannelIndex.value = index
        selectedChannelIndex.value = index
        isNavigating.value = false
        autoExpandTimer.value = System.currentTimeMillis()
    }
}
