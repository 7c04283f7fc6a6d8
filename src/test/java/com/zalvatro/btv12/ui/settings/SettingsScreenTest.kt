/*
 * Robolectric tests for the settings screen against the stub server. The licence part checks the
 * activation code the stub holds for this device's ID, the inactive status, and that both the
 * verify button and the timed re-check ask the stub again, which shows because forgetLicence
 * clears the stored answer first. The update part checks the search against the stub's version 1.3
 * and the system screen that opens when install permission is missing. It also checks the progress
 * line, read from the DownloadManager entry the screen queues for the APK.
 */
package com.zalvatro.btv12.ui.settings

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import com.zalvatro.btv12.MainActivity
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.data.repository.LicenseRepository
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.launchApp
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.ui.screens.SettingsScreen
import com.zalvatro.btv12.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun fromMainSettingsButtonShowsInactiveAccountWithCodeHeldByStubAndVerifyStaysInactive() {
        val activity = launchApp()
        waitUntil(activity) { hasText(activity, "Usuario:") }
        clickText(activity, "settings")
        // A code is five characters drawn from A-Z and 2-9; the test waits until one appears.
        waitUntil(activity) { texts(activity).any { Regex("^[A-Z2-9]{5}$").matches(it) } }
        val code = texts(activity).first { Regex("^[A-Z2-9]{5}$").matches(it) }
        val id = LicenseRepository(activity).getUniqueId()
        // The stub keeps the code it issued under the device's unique ID, and the screen must show
        // that same code.
        assertEquals(code, StubServer.codes[id])
        assertTrue(hasText(activity, "ID: $id"))
        assertTrue(hasText(activity, "Cuenta Inactiva"))
        assertTrue(hasText(activity, "Tiempo restante: 0"))

        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // The stored answer is cleared before the press, so a new stored answer proves the stub
        // was asked again.
        forgetLicence(activity)
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Verificar Licencia Ahora" asks the stub
        waitUntil(activity) { LicenseRepository(activity).getCurrentLicenseData() != null }
        waitUntil(activity) { hasText(activity, "Verificar Licencia Ahora") }
        assertTrue(hasText(activity, "Cuenta Inactiva"))
    }

    /** Drops the kept licence answer, so the next one shows that the stub was asked again. */
    private fun forgetLicence(activity: MainActivity) {
        // commit writes synchronously, so the following read already sees no licence data.
        activity.getSharedPreferences("license_prefs", Context.MODE_PRIVATE).edit().remove("license_data").commit()
        assertEquals(null, LicenseRepository(activity).getCurrentLicenseData())
    }

    private fun openSettings(): MainActivity {
        val activity = launchWith { SettingsScreen(onBackClick = {}) }
        waitUntil(activity) { hasText(activity, "Buscar Actualizacion") }
        return activity
    }

    private fun searchUpdate(activity: MainActivity) {
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Buscar Actualizacion" is selected first
        // The search has ended once its progress message disappears.
        waitUntil(activity) { !hasText(activity, "Buscando actualizaciones...") }
    }

    @Test
    fun asksTheStubAgainEveryTenSecondsAndStaysInactive() {
        val activity = openSettings()
        waitUntil(activity) { texts(activity).any { Regex("^[A-Z2-9]{5}$").matches(it) } }
        Thread.sleep(500) // lets a check the main screen began before the swap finish first
        forgetLicence(activity)
        // The 15-second limit leaves room for the ten-second period, plus the request itself.
        waitUntil(activity, 15_000) { LicenseRepository(activity).getCurrentLicenseData() != null }
        assertEquals("inactive", LicenseRepository(activity).getCurrentLicenseData()!!.status)
        assertTrue(hasText(activity, "Cuenta Inactiva"))
    }

    @Test
    fun searchShowsNewerVersionAndCancelClosesElseAMessage() {
        val activity = openSettings()
        searchUpdate(activity)
        // The stub offers version 1.3, and the installed version counts as older.
        assertTrue(hasText(activity, "Nueva Actualización") && hasText(activity, "Versión 1.3"))
        clickText(activity, "Cancelar")
        assertFalse(hasText(activity, "Nueva Actualización"))

        // An installed 1.4 is newer than the offered 1.3, so the search reports that no update is
        // available.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "1.4"
        searchUpdate(activity)
        assertFalse(hasText(activity, "Nueva Actualización"))
        assertTrue(hasText(activity, "No hay actualizaciones disponibles"))
    }

    @Test
    fun remoteReachesTheUpdateDialogsButtonsAndBackClosesOnlyTheDialog() {
        var left = false
        val activity = launchWith { SettingsScreen(onBackClick = { left = true }) }
        waitUntil(activity) { hasText(activity, "Buscar Actualizacion") }
        searchUpdate(activity)
        assertTrue(hasText(activity, "Nueva Actualización"))
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN) // the tabs behind the dialog stay put
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        // Back closes the dialog only; onBackClick does not run.
        assertFalse(left || hasText(activity, "Nueva Actualización"))
        searchUpdate(activity) // focus is back on the options, still on "Buscar Actualizacion"
        assertTrue(hasText(activity, "Nueva Actualización"))
        // Without install permission, Actualizar opens the system screen where the user can allow
        // it.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Actualizar" holds focus
        // The intent action shows that the permission screen was requested rather than a download.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Cancelar"
        // Cancelar closes the dialog and leaves the settings screen open.
        assertFalse(left || hasText(activity, "Nueva Actualización"))
    }

    @Test
    fun updateAsksInstallPermissionWhenMissingElseDownloadsWithProgress() {
        val activity = openSettings()
        searchUpdate(activity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        clickText(activity, "Actualizar")
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
        // The request names this app's package, so the system screen opens on its own entry.
        assertEquals("package:${activity.packageName}", request.dataString)

        val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloads.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1:8089/other"))) // ids start at 0 here, on devices at 1
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        clickText(activity, "Actualizar")
        // The dummy download took id 0, so the APK request is id 1.
        val apk = shadowOf(downloads).getRequest(1)
        assertEquals("http://127.0.0.1:8089/app.apk", shadowOf(apk).uri.toString())
        // 100 of 200 bytes downloaded is shown as 50%.
        shadowOf(apk).totalSize = 200
        shadowOf(apk).bytesSoFar = 100
        waitUntil(activity) { hasText(activity, "Descargando... 50%") }
    }
}
