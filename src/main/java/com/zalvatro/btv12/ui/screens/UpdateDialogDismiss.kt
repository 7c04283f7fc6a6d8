/*
 * Hides the update dialog after a cancellable half-second suspension.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dismissUpdateDialogAfterDelay(showUpdateDialog: MutableState<Boolean>) {
    delay(500)
    showUpdateDialog.value = false
}
