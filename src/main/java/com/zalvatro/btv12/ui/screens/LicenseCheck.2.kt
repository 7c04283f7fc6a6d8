package com.zalvatro.btv12.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvatro.btv12.data.model.CheckLinkResponse
import com.zalvatro.btv12.data.repository.LicenseRepository

internal suspend fun checkLicenseAndNotify(
    licenseRepository: LicenseRepository,
    onLicenseChanged: () -> Unit,
    licenseInfo: MutableState<CheckLinkResponse?>
) {
    val result = licenseRepository.checkLicense()
    // Stored whatever the status is; only an "active" status triggers onLicenseChanged.
    licenseInfo.value = result
    if (result.status == "active") {
        onLicenseChanged()
    }
}
