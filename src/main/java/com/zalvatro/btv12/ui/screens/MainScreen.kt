package com.zalvatro.btv12.ui.screens

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalvatro.btv12.data.model.UpdateInfo
import com.zalvatro.btv12.ui.viewmodel.SectionsViewModel

@Composable
fun MainScreen(model: SectionsViewModel) {
    // Derivados del estado del ViewModel (se actualizan automáticamente)
    val sections by model.sections.collectAsState()
    val isLoadingSections by model.isLoading.collectAsState()
    val error by model.error.collectAsState()

    var SectionIndex by remember { mutableStateOf(0) }
    var focusArea by remember { mutableStateOf(FocusArea.SECTIONS) }
    var selectedButton by remember { mutableStateOf(SelectedButton.DESCARGAS) }

    // --- Árbol de navegación (estados de cada pantalla) ---
    var showFavs by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showMovies by remember { mutableStateOf(false) }
    var showPaged by remember { mutableStateOf(false) }
    // This starts at 6, the same fallback extractTipoFromApi uses.
    var selectedTipo by remember { mutableStateOf(6) }
    var showDetails by remember { mutableStateOf(false) }
    var selectedApi by remember { mutableStateOf("") }
    var showSeries by remember { mutableStateOf(false) }
    var showCatalog by remember { mutableStateOf(false) }
    var selectedMovie by remember { mutableStateOf<com.zalvatro.btv12.data.model.Movie?>(null) }
    var showMovieDetail by remember { mutableStateOf(false) }
    var selectedSeries by remember { mutableStateOf<com.zalvatro.btv12.data.model.Series?>(null) }
    // ---------------------------------------------------------------------

    var title by remember { mutableStateOf("") }
    var subtitle by remember { mutableStateOf("") }
    var posterUrl by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("Cargando información...") }
    var Loading by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(1) }

    // Estados para el diálogo PIN (adulto)
    var showPinDialog by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Estado para el diálogo de actualización
    var showUpdate by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var updateChecked by remember { mutableStateOf(false) }   // indica que ya se verificó

    // Estados para el diálogo de confirmación de salida
    var showExit by remember { mutableStateOf(false) }
    var focusedIndex by remember { mutableStateOf(0) }
    var lastBackPress by remember { mutableStateOf(0L) }

    // Mientras haya una actualización pendiente, las secciones solo muestran su diálogo
    val updatePending = updateInfo != null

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
    fun handleSectionClick(index: Int) {
        // Any section tap only reopens the update dialog. It neither selects nor opens anything.
        if (updatePending) {
            showUpdate = true
            return
        }
        // A second tap opens the section only if it is the same index and focus is still on the
        // sections.
        if (SectionIndex == index && focusArea == FocusArea.SECTIONS) {
            // An empty or shorter list makes the second tap do nothing.
            if (sections.isNotEmpty() && index < sections.size) {
                val section = sections[index]
                val action: () -> Unit = {
                    Log.d("MainScreen", "Ejecutando acción para: " + section.name)
                    if (section.api == "favs" || section.type == "favs") {
                        showFavs = true
                    } else if (section.tipo == 1) {
                        showMovies = true
                    } else if (section.tipo == 2) {
                        showSeries = true
                    } else if (section.tipo == 3 || section.tipo == 5) {
                        selectedApi = section.api
                        showDetails = true
                    } else if (section.tipo == 4 || section.tipo == 6) {
                        // The paged screen takes its tipo from the API string, not from
                        // section.tipo. For example, "list?tipo=4" gives 4, and a missing value
                        // gives 6.
                        selectedTipo = extractTipoFromApi(section.api)
                        showPaged = true
                    } else {
                        Log.w("MainScreen", "Tipo de sección no reconocido: " + section.tipo)
                    }
                }
                // Sections flagged with pin "1" do not open straight away. The action is stored
                // for the PIN dialog to run later, and the return keeps it from also running here.
                if (section.pin == "1") {
                    Log.d("MainScreen", "Sección '" + section.name + "' requiere PIN.")
                    pendingAction = action
                    showPinDialog = true
                    return
                }
                action()
            }
            return
        }
        SectionIndex = index
        focusArea = FocusArea.SECTIONS
    }

    // Primera pulsación enfoca el botón; la segunda ejecuta su acción
    fun handleButtonClick(button: SelectedButton) {
        if (selectedButton == button && focusArea == FocusArea.BUTTONS) {
            when (button) {
                SelectedButton.DESCARGAS -> {
                    Log.d("MainScreen", "Botón Descargas presionado")
                    return
                }
                SelectedButton.SETTINGS -> {
                    showSettings = true
                    return
                }
            }
        }
        // Any tap other than a repeat on the focused button moves focus to the buttons and selects
        // that button.
        focusArea = FocusArea.BUTTONS
        selectedButton = button
    }
}
