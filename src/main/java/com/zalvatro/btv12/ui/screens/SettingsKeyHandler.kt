/*
 * Turns Compose key events into actions on a settings list. Navigation keys move a selection index
 * held in shared MutableState. A confirm key runs an update check (index 0) or a license check
 * (index 1) in the given coroutine scope; any other index consumes the key and does nothing.
 * Results reach the screen only through the passed-in states and callbacks. Only KeyDown events
 * are handled, so key releases are returned as unhandled.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zalvatro.btv12.data.model.CheckLinkResponse
import com.zalvatro.btv12.data.model.UpdateInfo
import com.zalvatro.btv12.data.repository.LicenseRepository
import com.zalvatro.btv12.data.repository.UpdateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed directly as a
 * key handler, where true marks the event consumed.
 */
class SettingsKeyHandler(
    private val settingsOptions: List<String>,
    private val coroutineScope: CoroutineScope,
    private val onBackClick: () -> Unit,
    private val selectedIndex: MutableState<Int>,
    private val updateRepository: UpdateRepository,
    private val updateCheckMessage: MutableState<String?>,
    private val updateInfo: MutableState<UpdateInfo?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val licenseRepository: LicenseRepository,
    private val onLicenseChanged: () -> Unit,
    private val isCheckingLicense: MutableState<Boolean>,
    private val licenseInfo: MutableState<CheckLinkResponse?>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Ignoring KeyUp keeps a single press from moving the selection twice.
        if (keyEvent.type != KeyEventType.KeyDown) return false

        return when (keyEvent.key) {
            Key.DirectionDown, Key.S -> {
                // Clamps at the last option: with 3 options and index 2, Down is still consumed
                // but the index stays 2.
                if (selectedIndex.value < settingsOptions.size - 1) {
                    selectedIndex.value++
                }
                true
            }
            Key.DirectionUp, Key.W -> {
                if (selectedIndex.value > 0) {
                    selectedIndex.value--
                }
                true
            }
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                // The index, not the option text, picks the action, so reordering settingsOptions
                // changes which entry runs which check.
                when (selectedIndex.value) {
                    0 -> {
                        coroutineScope.launch {
                            updateCheckMessage.value = "Verificando..."
                            val info = updateRepository.checkForUpdates()
                            // A null result becomes the error message; a non-null result that
                            // isUpdateAvailable rejects means the installed version is current.
                            if (info != null && updateRepository.isUpdateAvailable(info)) {
                                updateInfo.value = info
                                showUpdateDialog.value = true
                                updateCheckMessage.value = null
                            } else {
                                updateCheckMessage.value = when (info) {
                                    null -> "Error al verificar"
                                    else -> "Ya tienes la última versión"
                                }
                                // Clear the message after a short delay
                                coroutineScope.launch {
                                    delay(3000)
                                    updateCheckMessage.value = null
                                }
                            }
                        }
                        true
                    }
                    1 -> {
                        coroutineScope.launch {
                            // The flag brackets checkLicense so the screen can show progress, and
                            // the result is stored whether or not the license is active.
                            isCheckingLicense.value = true
                            val result = licenseRepository.checkLicense()
                            licenseInfo.value = result
                            isCheckingLicense.value = false
                            // onLicenseChanged fires only for the exact status string "active".
                            if (result.status == "active") {
                                onLicenseChanged()
                            }
                        }
                        true
                    }
                    else -> true
                }
            }
            Key.Back, Key.Escape -> {
                onBackClick()
                true
            }
            else -> false
        }
    }
}
