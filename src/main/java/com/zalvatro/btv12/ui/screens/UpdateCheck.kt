/*
 * Waits two seconds, then fetches update data and shows the dialog only when data exists and
 * isUpdateAvailable accepts it.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvatro.btv12.data.model.UpdateInfo
import com.zalvatro.btv12.data.repository.UpdateRepository
import kotlinx.coroutines.delay

internal suspend fun runUpdateCheck(
    updateRepository: UpdateRepository,
    updateInfo: MutableState<UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>
) {
    delay(2000)
    val updateData = updateRepository.checkForUpdates()
    // A null result or one not reported as available leaves both states unchanged.
    if (updateData != null && updateRepository.isUpdateAvailable(updateData)) {
        updateInfo.value = updateData
        showUpdateDialog.value = true
    }
}
