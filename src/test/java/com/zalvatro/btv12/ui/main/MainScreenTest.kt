/*
 * Robolectric tests drive the main screen through the shared launch, key, click and text helpers,
 * with the app running against the stub. The stub's licence check refuses, so the tests cover the
 * section labels and the user line, D-pad focus moves read back from the first text on screen, the
 * block overlay and its route to settings. They also call handleSectionClick directly through a
 * bundle of state holders to see which screen each section kind asks for, and whether the PIN
 * dialog opens the section only on the right PIN. Tests that press keys on the sections start with
 * startMain, so the update dialog is gone before the keys are sent.
 */
package com.zalvatro.btv12.ui.main

import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import com.zalvatro.btv12.MainActivity
import com.zalvatro.btv12.clickText
import com.zalvatro.btv12.clickableWidthDp
import com.zalvatro.btv12.data.model.Section
import com.zalvatro.btv12.data.repository.CatalogRepository
import com.zalvatro.btv12.data.repository.LicenseRepository
import com.zalvatro.btv12.hasText
import com.zalvatro.btv12.launchApp
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.pressKey
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.ui.components.PinInputDialog
import com.zalvatro.btv12.ui.screens.FocusArea
import com.zalvatro.btv12.ui.screens.handleSectionClick
import com.zalvatro.btv12.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** Started against the stub, whose licence check refuses; the startup update dialog is closed first. */
    private fun startMain(): MainActivity {
        val activity = launchApp()
        // The user line shows the main screen is up; the update dialog's version text comes after
        // it, and until that dialog is closed it takes the keys.
        waitUntil(activity) { hasText(activity, "Usuario:") }
        waitUntil(activity) { hasText(activity, "Versión 1.3") }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT) // "Ahora No"
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // Fails early if the dialog is still open, since every later key would land on it instead
        // of the sections.
        assertFalse(hasText(activity, "Nueva Actualización"))
        return activity
    }

    /**
     * The first text in the tree follows the focused entry, so the tests read it as the label of
     * whatever holds focus.
     */
    private fun banner(activity: MainActivity) = texts(activity).first()

    @Test
    fun showsSectionsWithUserLineAndDpadMovesBetweenBarAndSections() {
        val activity = startMain()
        listOf("Favoritos", "Películas", "Series", "Infantil", "TV en Vivo", "Deportes", "Adultos")
            .forEach { assertTrue(it, hasText(activity, it)) }
        assertTrue(texts(activity).any { Regex("^Usuario: .+ \\| Vence: .+$").matches(it) })
        assertEquals("Favoritos", banner(activity))
        // Trace with four columns: Películas in row one, Down reaches Deportes in row two, Up
        // returns, a second Up leaves the grid for the top bar at Descargas, Right moves to
        // Settings, and Down comes back to Películas, the section that was left.
        val moves = listOf(
            KeyEvent.KEYCODE_DPAD_RIGHT to "Películas", KeyEvent.KEYCODE_DPAD_DOWN to "Deportes",
            KeyEvent.KEYCODE_DPAD_UP to "Películas", KeyEvent.KEYCODE_DPAD_UP to "Descargas",
            KeyEvent.KEYCODE_DPAD_RIGHT to "Settings", KeyEvent.KEYCODE_DPAD_DOWN to "Películas"
        )
        moves.forEach { (key, expected) ->
            pressKey(activity, key)
            assertEquals(expected, banner(activity))
        }
    }

    @Test
    fun onATouchScreenKeysReachTheSectionsOnceBackClosesTheUpdateDialog() {
        // A touch launch still shows the update dialog; Back must close only the dialog and must
        // not finish the activity.
        val activity = launchApp(touch = true)
        waitUntil(activity) { hasText(activity, "Versión 1.3") }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(hasText(activity, "Nueva Actualización") || activity.isFinishing)
        // After the dialog is gone, D-pad keys must still move focus over the sections on a touch
        // device.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Películas", banner(activity))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun onAPhoneTheSectionGridUsesTheNarrowSides() {
        val activity = startMain()
        assertTrue(clickableWidthDp(activity, "Infantil") > 40f) // four columns share what the sides leave
    }

    @Test
    fun lockedSectionShowsBlockOverlayWhoseEnterOpensSettingsAndBackReturns() {
        val activity = startMain()
        // Enter on the focused Favoritos, while the licence is refused, shows the overlay instead
        // of opening the section.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(hasText(activity, "CUENTA INACTIVA"))
        // The overlay repeats the message kept from the stub's refusal; the double-bang fails the
        // test if no licence answer was stored.
        assertTrue(hasText(activity, LicenseRepository(activity).getCurrentLicenseData()!!.mensaje!!))
        // Enter on the overlay leads to settings, which show the inactive account and the verify
        // button.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil(activity) { hasText(activity, "Cuenta Inactiva") && hasText(activity, "Verificar Licencia Ahora") }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitUntil(activity) { hasText(activity, "Usuario:") }
        // A tap on another section is gated the same way.
        clickText(activity, "Series")
        assertTrue(hasText(activity, "CUENTA INACTIVA"))
    }

    /**
     * Holds one state per argument of handleSectionClick, so a test can read which flag a click
     * set; blocked stays false, so the gate lets every click through.
     */
    private class Flags {
        val blocked = mutableStateOf(false); val index = mutableStateOf(0); val focus = mutableStateOf(FocusArea.SECTIONS)
        val favorites = mutableStateOf(false); val movies = mutableStateOf(false); val series = mutableStateOf(false)
        val directApi = mutableStateOf<String?>(null); val direct = mutableStateOf(false)
        val tipo = mutableStateOf<Int?>(null); val liveTV = mutableStateOf(false)
        val pinAction = mutableStateOf<(() -> Unit)?>(null); val pinDialog = mutableStateOf(false)

        /** Enter on the selected section, behind the licence gate. */
        fun open(sections: List<Section>, index: Int) {
            // The selected index is set before the call as well as passed as the last argument, so
            // both views of the selection agree.
            this.index.value = index
            handleSectionClick(
                false, blocked, this.index, focus, mutableStateOf(sections), favorites, movies, series,
                directApi, direct, tipo, liveTV, pinAction, pinDialog, index
            )
        }
    }

    /**
     * getSections suspends, so runBlocking waits for the stub's answer before the test goes on.
     */
    private fun stubSections(activity: MainActivity) = runBlocking { CatalogRepository(activity).getSections() }

    @Test
    fun behindTheGateEachSectionKindOpensItsScreen() {
        val activity = launchApp()
        val sections = stubSections(activity)
        // Builds fresh Flags for each section so that one click's flags cannot leak into the next
        // check; a missing name gives index -1.
        fun opened(name: String) = Flags().apply { open(sections, sections.indexOfFirst { it.name == name }) }
        assertTrue(opened("Favoritos").favorites.value)
        assertTrue(opened("Películas").movies.value)
        assertTrue(opened("Series").series.value)
        // Infantil opens as a direct list with its own API path rather than through the movies
        // menu.
        opened("Infantil").let { assertTrue(it.direct.value); assertEquals("movies.php?lista=infantil", it.directApi.value) }
        // The two live sections differ only in the tipo value they set, 4 and 6.
        opened("TV en Vivo").let { assertTrue(it.liveTV.value); assertEquals(4, it.tipo.value) }
        opened("Deportes").let { assertTrue(it.liveTV.value); assertEquals(6, it.tipo.value) }
        // A PIN section only raises the dialog; nothing opens until the PIN is accepted.
        opened("Adultos").let { assertTrue(it.pinDialog.value); assertFalse(it.direct.value) }
    }

    @Test
    fun pinSectionOpensOnlyOnTheRightPin() {
        // The flags exist before launchWith, so the composable reads the same pinDialog state that
        // handleSectionClick writes.
        val flags = Flags()
        val activity = launchWith {
            if (flags.pinDialog.value) {
                PinInputDialog(
                    correctPin = "2468",
                    onPinSuccess = { flags.pinDialog.value = false; flags.pinAction.value?.invoke() },
                    onDismiss = { flags.pinDialog.value = false }
                )
            }
        }
        val sections = stubSections(activity)
        // The PIN section is found by its pin field, not by its name.
        val adultos = sections.indexOfFirst { it.pin == "1" }
        // Taps each digit on the dialog's keypad, then the confirm button.
        fun enter(pin: String) { pin.forEach { clickText(activity, it.toString()) }; clickText(activity, "Aceptar") }

        flags.open(sections, adultos)
        waitUntil(activity) { hasText(activity, "Ingresa tu PIN") }
        // A wrong PIN shows the error and leaves direct false; Back then dismisses the dialog
        // without opening the section.
        enter("1357")
        assertTrue(hasText(activity, "PIN incorrecto"))
        assertFalse(flags.direct.value)
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitUntil(activity) { !hasText(activity, "Ingresa tu PIN") }
        assertFalse(flags.direct.value)

        flags.open(sections, adultos)
        waitUntil(activity) { hasText(activity, "Ingresa tu PIN") }
        // The PIN that matches correctPin closes the dialog, runs the stored action and opens the
        // section's own API list.
        enter("2468")
        waitUntil(activity) { !hasText(activity, "Ingresa tu PIN") }
        assertTrue(flags.direct.value)
        assertEquals(sections[adultos].api, flags.directApi.value)
    }
}
