package com.zalvatro.btv12.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvatro.btv12.data.model.Section

// Extrae el número de "tipo=" de la API; 6 si no aparece o no es válido
fun extractTipoFromApi(api: String): Int {
    return try {
        // toIntOrNull turns out-of-range digits such as "tipo=99999999999" into the fallback
        // 6.
        Regex("tipo=(\\d+)").find(api)?.groupValues?.get(1)?.toIntOrNull() ?: 6
    } catch (e: Exception) {
        6
    }
}

// Primera pulsación selecciona la sección; la segunda la abre (pidiendo PIN si hace falta)
fun handleSectionClick(
    isAccessBlocked: Boolean,
    showBlockOverlay: MutableState<Boolean>,
    selectedSectionIndex: MutableState<Int>,
    currentFocusArea: MutableState<FocusArea>,
    sections: State<List<Section>>,
    showFavorites: MutableState<Boolean>,
    showMovies: MutableState<Boolean>,
    showSeries: MutableState<Boolean>,
    moviesDirectApi: MutableState<String?>,
    showMoviesDirect: MutableState<Boolean>,
    liveTVTipo: MutableState<Int?>,
    showLiveTV: MutableState<Boolean>,
    onPinVerifiedAction: MutableState<(() -> Unit)?>,
    showPinDialog: MutableState<Boolean>,
    index: Int
) {
    // With the licence locked any section tap only shows the block overlay. It neither selects
    // nor opens anything.
    if (isAccessBlocked) {
        showBlockOverlay.value = true
        return
    }
    // A second tap opens the section only if it is the same index and focus is still on the
    // sections.
    if (selectedSectionIndex.value == index && currentFocusArea.value == FocusArea.SECTIONS) {
        // An empty or shorter list makes the second tap do nothing.
        if (sections.value.isNotEmpty() && index < sections.value.size) {
            val section = sections.value[index]
            val action: () -> Unit = {
                Log.d("MainScreen", "Ejecutando acción para: " + section.name)
                if (section.api == "favs" || section.type == "favs") {
                    showFavorites.value = true
                } else if (section.tipo == 1) {
                    showMovies.value = true
                } else if (section.tipo == 2) {
                    showSeries.value = true
                } else if (section.tipo == 3 || section.tipo == 5) {
                    moviesDirectApi.value = section.api
                    showMoviesDirect.value = true
                } else if (section.tipo == 4 || section.tipo == 6) {
                    // The live-TV screen takes its tipo from the API string, not from
                    // section.tipo. For example, "list?tipo=4" gives 4, and a missing value
                    // gives 6.
                    liveTVTipo.value = extractTipoFromApi(section.api)
                    showLiveTV.value = true
                } else {
                    Log.w("MainScreen", "Tipo de sección no reconocido: " + section.tipo)
                }
            }
            // Sections flagged with pin "1" do not open straight away. The action is stored
            // for the PIN dialog to run later, and the return keeps it from also running here.
            if (section.pin == "1") {
                Log.d("MainScreen", "Sección '" + section.name + "' requiere PIN.")
                onPinVerifiedAction.value = action
                showPinDialog.value = true
                return
            }
            action()
        }
        return
    }
    selectedSectionIndex.value = index
    currentFocusArea.value = FocusArea.SECTIONS
}

// Primera pulsación enfoca el botón; la segunda ejecuta su acción
fun handleButtonClick(
    selectedButton: MutableState<SelectedButton>,
    currentFocusArea: MutableState<FocusArea>,
    showSettings: MutableState<Boolean>,
    button: SelectedButton
) {
    if (selectedButton.value == button && currentFocusArea.value == FocusArea.BUTTONS) {
        when (button) {
            SelectedButton.DESCARGAS -> {
                Log.d("MainScreen", "Botón Descargas presionado")
                return
            }
            SelectedButton.SETTINGS -> {
                showSettings.value = true
                return
            }
        }
    }
    // Any tap other than a repeat on the focused button moves focus to the buttons and selects
    // that button.
    currentFocusArea.value = FocusArea.BUTTONS
    selectedButton.value = button
}
