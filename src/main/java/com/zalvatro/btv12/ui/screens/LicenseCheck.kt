/*
 * Runs the license check through the repository. runLicenseCheck copies each response field into
 * screen state and fills in fallback text, while verifyLicense passes the whole response to a
 * callback.
 */
package com.zalvatro.btv12.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zalvatro.btv12.data.model.CheckLinkResponse
import com.zalvatro.btv12.data.repository.LicenseRepository

internal suspend fun runLicenseCheck(
    licenseRepository: LicenseRepository,
    licenseStatus: MutableState<String?>,
    licenseMessage: MutableState<String?>,
    userName: MutableState<String?>,
    expiryDate: MutableState<String?>,
    userPin: MutableState<String?>,
    isCheckingLicense: MutableState<Boolean>
) {
    val response = licenseRepository.checkLicense()
    licenseStatus.value = response.status
    licenseMessage.value = response.mensaje
    // Null values become display text, so the username and expiry states always hold a string
    // after this runs.
    userName.value = response.usuario ?: "Sin Username"
    expiryDate.value = if (response.fechaVencimiento != null) {
        "Vence: ${response.fechaVencimiento}"
    } else {
        "Vence: 0"
    }
    userPin.value = response.pin
    // This is cleared only after every field is set. If checkLicense throws, none of the
    // assignments run and the flag keeps its old value.
    isCheckingLicense.value = false

    // The log shows only whether a PIN is present, never its value.
    Log.d("MainScreen", "License status: ${response.status}, User PIN: ${if (userPin.value != null) "SET" else "NOT SET"}")
}

internal suspend fun verifyLicense(
    licenseRepository: LicenseRepository,
    onLicenseChanged: () -> Unit,
    updateLicenseInfo: (CheckLinkResponse) -> Unit
) {
    val result = licenseRepository.checkLicense()
    updateLicenseInfo(result)
    // updateLicenseInfo runs for every status. onLicenseChanged runs only when the status is
    // exactly "active".
    if (result.status == "active") {
        onLicenseChanged()
    }
}
