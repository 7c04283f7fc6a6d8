/*
 * Builds the home screen: a banner, a top bar with two buttons, and a four-column grid of sections
 * from SectionsViewModel, driven by D-pad keys on a focused root box as well as by taps. All
 * navigation state lives in remembered MutableStates inside one composable. Boolean flags pick
 * which sub-screen replaces the home content through early returns, checked in a fixed order. On
 * entering composition, effects run a license check (run again whenever Settings reports a change)
 * and an update check, and the loading screen covers the grid until the license result arrives. An
 * update dialog overlays everything, starts an APK download through UpdateManager and polls its
 * progress every 500 ms, while actions parked in pendingPinAction run only after PinInputDialog
 * accepts the PIN.
 */
package com.zalvatro.btv12.ui.screens

import android.os.Build
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.Series
import com.zalvatro.btv12.data.model.UpdateInfo
import com.zalvatro.btv12.data.repository.LicenseRepository
import com.zalvatro.btv12.data.repository.UpdateRepository
import com.zalvatro.btv12.ui.components.BannerHeader
import com.zalvatro.btv12.ui.components.PinInputDialog
import com.zalvatro.btv12.ui.components.TopButtonBar
import com.zalvatro.btv12.ui.viewmodel.SectionsViewModel
import com.zalvatro.btv12.utils.UpdateManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sections, loading and error come from the view model's flows; every other value is local
 * remembered state, which survives recomposition but is lost when MainScreen leaves composition.
 */
@Composable
fun MainScreen(model: SectionsViewModel = viewModel()) {
    val context = LocalContext.current
    // Remembered so each repository is built once for this composition and not on every
    // recomposition.
    val licenseRepository = remember { LicenseRepository(context) }
    val updateRepository = remember { UpdateRepository(context) }

    // Jobs launched into this scope outlive the LaunchedEffect that started them and are cancelled
    // only when MainScreen leaves composition, not when an effect key changes.
    val coroutineScope = rememberCoroutineScope()
    
    // Kept as a State object as well as delegated, so the holder itself can be handed to
    // handleSectionClick; the same pattern is used for the other ...State values below.
    val sectionsState = model.sections.collectAsState()
    val sections by sectionsState
    val loading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()
    // Index into sections of the highlighted tile; with a fixed four-column grid, up and down move
    // it by 4.
    val selectedIndexState = remember { mutableStateOf(0) }
    var selectedIndex by selectedIndexState
    // Chooses which key map the root box applies: BUTTONS for the top bar, SECTIONS for the grid.
    val focusAreaState = remember { mutableStateOf<FocusArea>(FocusArea.SECTIONS) }
    var focusArea by focusAreaState
    // Only meaningful while focusArea is BUTTONS; otherwise TopButtonBar receives null and nothing
    // in the bar is highlighted.
    var selectedButton by remember { mutableStateOf<SelectedButton>(SelectedButton.DESCARGAS) }
    // Attached to the root box; the effect keyed on showUpdateDialog requests it so key events
    // reach onKeyEvent.
    val focusRequester = remember { FocusRequester() }

    // Pantallas que se abren desde el menú principal
    val showFavoritesState = remember { mutableStateOf(false) }
    var showFavorites by showFavoritesState
    var showSettings by remember { mutableStateOf(false) }
    // handleSectionClick writes these holders to open a screen; the delegated vars read them for
    // the early returns further down.
    val showMoviesState = remember { mutableStateOf(false) }
    var showMovies by showMoviesState
    val showLiveTVState = remember { mutableStateOf(false) }
    var showLiveTV by showLiveTVState
    // Starts at 6, the same value LiveTVScreen falls back to when this is null.
    val liveTvSectionState = remember { mutableStateOf<Int?>(6) }
    var liveTvSection by liveTvSectionState
    val showCategoryState = remember { mutableStateOf(false) }
    var showCategory by showCategoryState
    // Passed as the first argument to MoviesScreen in the category view; the view opens only while
    // this is non-null and showCategory is true.
    val selectedCategoryState = remember { mutableStateOf<String?>(null) }
    var selectedCategory by selectedCategoryState
    val showSeriesState = remember { mutableStateOf(false) }
    var showSeries by showSeriesState
    // Each details flag is paired with its selected item, and a details screen shows only when the
    // flag is set and the item is non-null.
    var showMovieDetails by remember { mutableStateOf(false) }
    var selectedMovie by remember { mutableStateOf<Movie?>(null) }
    var showSeriesDetails by remember { mutableStateOf(false) }
    var selectedSeries by remember { mutableStateOf<Series?>(null) }

    // Estado de la licencia
    val licenseStatusState = remember { mutableStateOf<String?>(null) }
    // Compared against "active", "suspended", "expired" and "inactive" below; it stays null until
    // runLicenseCheck sets it.
    val licenseStatus by licenseStatusState
    val licenseMessageState = remember { mutableStateOf<String?>(null) }
    val licenseMessage by licenseMessageState
    // Placeholder texts for the user row; runLicenseCheck receives these holders along with the
    // expiry one.
    val userNameState = remember { mutableStateOf<String?>("Sin Username") }
    val userName by userNameState
    val expiryDateState = remember { mutableStateOf<String?>("Vence: 0") }
    val expiryDate by expiryDateState
    // Estado para el bloqueo de botones (inicia en true/bloqueado hasta que pase la verificación)
    val isCheckingLicenseState = remember { mutableStateOf(true) }
    var isCheckingLicense by isCheckingLicenseState
    // Al cambiar se vuelve a verificar la licencia
    var licenseCheckTrigger by remember { mutableStateOf(0) }

    // Estado para controlar el diálogo de PIN
    val showPinDialogState = remember { mutableStateOf(false) }
    var showPinDialog by showPinDialogState
    // Filled through runLicenseCheck; null or empty means no PIN is set, and the PIN dialog then
    // closes without running anything.
    val userPinState = remember { mutableStateOf<String?>(null) }
    val userPin by userPinState
    // Acción a ejecutar cuando el PIN es correcto
    val pendingPinAction = remember { mutableStateOf<(() -> Unit)?>(null) }

    // handleSectionClick receives this holder; in this file it is cleared only when the user
    // leaves for Settings.
    val showBlockedDialogState = remember { mutableStateOf(false) }
    var showBlockedDialog by showBlockedDialogState

    // Estado para controlar el diálogo de actualización con progreso
    val updateInfoState = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateInfo by updateInfoState
    val showUpdateDialogState = remember { mutableStateOf(false) }
    var showUpdateDialog by showUpdateDialogState
    // Estado para controlar el Loader de instalación
    var isDownloadingUpdate by remember { mutableStateOf(false) }
    // Percent from 0 to 100 while polling; downloadId stays -1 until UpdateManager supplies an id,
    // and polling needs it above 0.
    var downloadProgress by remember { mutableStateOf(0) }
    var downloadId by remember { mutableStateOf(-1L) }

    // Runs on first composition and again whenever licenseCheckTrigger changes. The flag is raised
    // first so the loading screen covers the grid and isLocked stays false until a result is in. An
    // unreachable server gives an "error" status, which isLocked treats as not active once the flag
    // drops.
    LaunchedEffect(licenseCheckTrigger) {
        isCheckingLicense = true
        coroutineScope.launch {
            try {
                // The check also receives isCheckingLicenseState, while the finally below lowers
                // the flag whether it succeeds or throws.
                runLicenseCheck(
                    licenseRepository, licenseStatusState, licenseMessageState, userNameState,
                    expiryDateState, userPinState, isCheckingLicenseState
                )
            } catch (e: Exception) {
                // Swallowed after logging, so licenseStatus keeps its earlier value; if that was
                // null, isLocked evaluates to null != "active" && !false, which is true.
                Log.e("MainScreen", "Error en verificación de licencia", e)
            } finally {
                isCheckingLicense = false
            }
        }
    }

    // LOGICA DE ACTUALIZACION AL INICIO
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            runUpdateCheck(updateRepository, updateInfoState, showUpdateDialogState)
        }
    }

    // Keyed on both values so it restarts when a download starts and again when the id arrives; if
    // the id is still -1 when the flag turns true, nothing runs until downloadId changes.
    LaunchedEffect(isDownloadingUpdate, downloadId) {
        if (isDownloadingUpdate && downloadId > 0L) {
            // Consulta el progreso de la descarga cada 500 ms
            while (isDownloadingUpdate) {
                delay(500)
                // A result of 37 draws the bar at 0.37 and the text "Descargando 37%".
                downloadProgress = UpdateManager.getDownloadProgress(context, downloadId)
                // Reaching 100 only stops polling; the dialog stays open until the success
                // callback closes it.
                if (downloadProgress >= 100) {
                    isDownloadingUpdate = false
                }
            }
        }
    }

    val configuration = LocalConfiguration.current
    val packageManager = context.packageManager
    // Either system feature marks a TV, so a TV is never treated as mobile, whatever its width.
    val isTv = packageManager.hasSystemFeature("android.software.leanback") ||
        packageManager.hasSystemFeature("android.hardware.type.television")
    // An 800 dp-wide phone is mobile and gets 8 dp side padding; a 1280 dp screen gets 150 dp.
    val isMobile = configuration.screenWidthDp <= 850 && !isTv
    val horizontalPadding = if (isMobile) 8.dp else 150.dp
    val bottomPadding = if (isMobile) 8.dp else 20.dp
    val topPadding = if (isMobile) 0.dp else 8.dp
    val verticalPadding = if (isMobile) 0.dp else 8.dp

    // Stays false while the check runs, so nothing is locked mid-check; once it ends, "expired",
    // "error" or null give true and only "active" gives false.
    val isLocked = licenseStatus != "active" && !isCheckingLicense

    // DESCARGAS only moves selection and focus to the top bar; only SETTINGS opens a screen here.
    fun handleButtonClick(button: SelectedButton) {
        selectedButton = button
        focusArea = FocusArea.BUTTONS
        if (button == SelectedButton.SETTINGS) {
            showSettings = true
        }
    }

    // Abre la sección elegida o muestra el bloqueo si la licencia no está activa
    fun openSection(index: Int) {
        // Ignores indices outside the list, such as any index when sections is empty or one left
        // over from a longer list.
        if (index !in sections.indices) return
        // selectedCategory/showCategory open MoviesScreen on the section's own api (tipos 3 and 5).
        handleSectionClick(
            isLocked, showBlockedDialogState, selectedIndexState, focusAreaState, sectionsState,
            showFavoritesState, showMoviesState, showSeriesState, selectedCategoryState,
            showCategoryState, liveTvSectionState, showLiveTVState, pendingPinAction,
            showPinDialogState, index
        )
    }
    
    // Checked before the early returns, so the PIN dialog is composed even while a sub-screen
    // replaces the home content.
    if (showPinDialog) {
        // The non-null assertion on userPin relies on this check.
        if (!userPin.isNullOrEmpty()) {
            PinInputDialog(
                correctPin = userPin!!,
                onPinSuccess = {
                    showPinDialog = false
                    pendingPinAction.value?.invoke()
                },
                onDismiss = { showPinDialog = false }
            )
        } else {
             // With no PIN configured, the request is dropped after composition and the pending
             // action never runs.
             LaunchedEffect(Unit) {
                Log.w("MainScreen", "Se requiere PIN pero el usuario no tiene uno configurado.")
                showPinDialog = false
            }
        }
    }
    
    // Details screens are checked first, so a movie picked in Favorites shows over it while
    // showFavorites stays true, and going back returns to Favorites.
    if (showMovieDetails && selectedMovie != null) {
        MovieDetailsScreen(
            movie = selectedMovie!!,
            onBackClick = {
                showMovieDetails = false
                selectedMovie = null
            },
        )
        return
    }

    if (showSeriesDetails && selectedSeries != null) {
        SeriesDetailsScreen(
            series = selectedSeries!!,
            onBackClick = {
                showSeriesDetails = false
                selectedSeries = null
            },
        )
        return
    }

    // If the license turns inactive while this flag is still set, the home screen shows instead
    // and the flag stays true.
    if (showFavorites && !isLocked) {
        FavoritesScreen(
            onBackClick = { showFavorites = false },
            onMovieClick = { movie ->
                selectedMovie = movie
                showMovieDetails = true
            },
            onSeriesClick = { series ->
                selectedSeries = series
                showSeriesDetails = true
            }
        )
        return
    }

    // Settings is never gated by the license, so an inactive account can still reach activation.
    // onLicenseChanged bumps licenseCheckTrigger, which re-runs the check above.
    if (showSettings) {
        SettingsScreen(
            onBackClick = { showSettings = false },
            onLicenseChanged = { licenseCheckTrigger++ }
        )
        return
    }
    
    // Same gate as Favorites: isLocked hides the screen without clearing showMovies.
    if (showMovies && !isLocked) {
        MoviesScreen(
            onBack = { showMovies = false }
        )
        return
    }

    if (showLiveTV && !isLocked) {
        // A null section falls back to the same value liveTvSection starts with.
        LiveTVScreen(
            liveTvSection ?: 6,
            onBack = { showLiveTV = false }
        )
        return
    }

    // Both the flag and a non-null category are needed; going back clears both, so a stale
    // category cannot reopen the view.
    if (showCategory && selectedCategory != null && !isLocked) {
        // The category view reuses MoviesScreen, passing the section's own api.
        MoviesScreen(
            selectedCategory,
            onBack = {
                showCategory = false
                selectedCategory = null
            }
        )
        return
    }

    // Last of the gated screens; past this point the home content is drawn.
    if (showSeries && !isLocked) {
        SeriesScreen(
            onBackClick = { showSeries = false }
        )
        return
    }

    // Obtener el nombre de la sección para el header
    val sectionName = when (focusArea) {
        FocusArea.BUTTONS -> if (selectedButton == SelectedButton.SETTINGS) "Settings" else "Descargas"
        FocusArea.SECTIONS -> if (sections.isNotEmpty() && selectedIndex < sections.size) {
             sections[selectedIndex].name
        } else {
             // Fallback
             "Peliculas" 
        }
    }
    
    // El fondo de la pantalla MainScreen con focus requester para el D-pad
            
            LaunchedEffect(showUpdateDialog) { 
                // The early returns above take this part out of composition, so coming back from
                // any sub-screen runs this effect again and hands focus back to the root box, as
                // does closing the update dialog, which took it.
                // Without focus, D-pad keys would not reach onKeyEvent.
                if (!showUpdateDialog) focusRequester.requestFocus() 
            }
            
            // The root box has to be focusable and hold focus, or no key event reaches its
            // handler.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFE8E8E8))
                    .focusRequester(focusRequester)
                    .focusable()
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown || showPinDialog || showUpdateDialog) {
                            // Key-up events, and every key while the PIN or update dialog is open,
                            // are left unconsumed.
                            false
                        } else if (showBlockedDialog) {
                            // Con el bloqueo visible solo se permite ir a Settings
                            if (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.DirectionCenter) {
                                showBlockedDialog = false
                                showSettings = true
                            }
                            // Every other key is swallowed while the blocked overlay shows, so the
                            // grid cannot move behind it.
                            true
                        } else {
                            when (focusArea) {
                                // In the top bar, left and right choose between the two buttons,
                                // down returns to the grid keeping selectedIndex, and up is not
                                // handled.
                                FocusArea.BUTTONS -> when (event.key) {
                                    Key.DirectionLeft -> {
                                        selectedButton = SelectedButton.DESCARGAS
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        selectedButton = SelectedButton.SETTINGS
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        focusArea = FocusArea.SECTIONS
                                        true
                                    }
                                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                        handleButtonClick(selectedButton)
                                        true
                                    }
                                    else -> false
                                }

                                FocusArea.SECTIONS -> when (event.key) {
                                    // --- NAVEGACIÓN DERECHA SECCIONES ---
                                    Key.DirectionRight -> {
                                        // Stops at the last tile; with 6 sections, index 5 stays
                                        // at 5.
                                        if (selectedIndex < sections.size - 1) selectedIndex++
                                        true
                                    }
                                    // --- NAVEGACIÓN IZQUIERDA SECCIONES ---
                                    Key.DirectionLeft -> {
                                        if (selectedIndex > 0) selectedIndex--
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        // Moves one row down only if that tile exists; with 10
                                        // sections, index 5 goes to 9, while index 6 stays because
                                        // 10 is not below 10.
                                        if (selectedIndex + 4 < sections.size) selectedIndex += 4
                                        true
                                    }
                                    Key.DirectionUp -> {
                                        // From the first row (indices 0 to 3), up moves focus to
                                        // the top bar instead of changing the index.
                                        if (selectedIndex >= 4) selectedIndex -= 4 else focusArea = FocusArea.BUTTONS
                                        true
                                    }
                                    // --- ENTER EN SECCIONES ---
                                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                        // Goes through openSection, so the range check and the
                                        // lock handling are the same as for a tap.
                                        openSection(selectedIndex)
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                    }

            ) {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    BannerHeader(sectionName)
                    // Null while the grid has focus, so the bar highlights a button only when keys
                    // are driving it.
                    val currentFocus = if (focusArea == FocusArea.BUTTONS) selectedButton else null
                    TopButtonBar(
                        button = currentFocus,
                        onDownloadsClick = { handleButtonClick(SelectedButton.DESCARGAS) },
                        onSettingsClick = { handleButtonClick(SelectedButton.SETTINGS) },
                    )
                    // Contenido de secciones
                    Box(modifier = Modifier.weight(1f)) {
                    // Branch order matters: the spinner wins during the license check or loading,
                    // so an error or an empty list shows only after both finish.
                    when {
                        // Pantalla de carga
                        (isCheckingLicense || loading) -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(16.dp)
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(80.dp),
                                        color = Color(0xFF1565C0),
                                        strokeWidth = 6.dp
                                    )
                                    Text(
                                        text = if (isCheckingLicense) "Verificando licencia..." else "Cargando...",
                                        color = Color(0xFF666666),
                                        fontSize = 20.sp
                                    )
                                }
                            }
                        }
                        
                        // The view model's error is shown as it stands, prefixed with "Error: ".
                        error != null -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "Error: $error",
                                    modifier = Modifier.padding(32.dp),
                                    color = Color.Red,
                                    fontSize = 24.sp
                                )
                            }
                        }
                        
                        // Reached only when loading is done, there is no error and the list is
                        // empty.
                        sections.isEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "No hay secciones disponibles",
                                    fontSize = 24.sp
                                )
                            }
                        }
                        
                        else -> {
                            Column(modifier = Modifier.fillMaxSize()) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color(0xFFE8E8E8))
                                        .padding(start = horizontalPadding, top = topPadding, end = horizontalPadding, bottom = verticalPadding),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Shows the placeholders until runLicenseCheck has set these
                                    // values.
                                    Text(
                                        text = "Usuario: $userName | $expiryDate",
                                        color = Color.Black,
                                        fontSize = 16.sp
                                    )
                                }
                                // Grid de secciones para TV - 4 columnas
                                LazyVerticalGrid(
                                    columns = GridCells.Fixed(4),
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(horizontal = horizontalPadding, vertical = 0.dp),
                                    contentPadding = PaddingValues(
                                        start = 0.dp,
                                        top = 0.dp,
                                        end = 0.dp,
                                        bottom = 70.dp
                                    ),
                                    verticalArrangement = Arrangement.spacedBy(28.dp),
                                    horizontalArrangement = Arrangement.spacedBy(28.dp)
                                ) {
                                    // Tiles are laid out in list order, so a tile's index is the
                                    // same one selectedIndex and openSection use.
                                    itemsIndexed(sections) { index, section ->
                                        val isFocused = index == selectedIndex
                                        
                                        Box(
                                            modifier = Modifier
                                                .clickable {
                                                    // Setting index and focus area before opening means
                                                    // the tapped tile is highlighted when the user comes
                                                    // back.
                                                    selectedIndex = index
                                                    focusArea = FocusArea.SECTIONS
                                                    openSection(index)
                                                }
                                                .background(
                                                    color = if (isFocused) Color(0xFFf489bd) else Color(0xFFf9ced0),
                                                    shape = RoundedCornerShape(8.dp)
                                                )
                                                .border(
                                                    width = if (isFocused) 3.dp else 0.dp,
                                                    color = Color(0xFF2145fd),
                                                    shape = RoundedCornerShape(8.dp)
                                                )

                                        ) {
                                            // The tile shows only the section name, in bold.
                                            Text(
                                                text = section.name,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Mostrar versión
                    Text(
                        text = "Version: 1.2",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = horizontalPadding, bottom = bottomPadding),
                        color = Color.Black,
                        fontSize = 16.sp
                    )
                    }
                }
        
            // Bloqueo si la licencia no está activa
            if (showBlockedDialog) {
                // Drawn at zIndex 999, below the update dialog's 1000; a tap anywhere on it goes
                // to Settings, just like Enter in the root key handler.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.85f))
                        .zIndex(999f)
                        .clickable { showBlockedDialog = false; showSettings = true } ,
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                        modifier = Modifier
                            .padding(40.dp)
                            .background(Color.White, RoundedCornerShape(16.dp))
                            .padding(40.dp)
                    ) {
                        // A Lock icon only for "suspended"; every other status gets the Warning
                        // icon.
                        Icon(
                            imageVector = if (licenseStatus == "suspended") Icons.Default.Lock else Icons.Default.Warning,
                            contentDescription = "Bloqueado",
                            modifier = Modifier.size(80.dp),
                            tint = Color(0xFFFF5252)
                        )
                        
                        // A null status or any unlisted one, such as "error", falls to the generic
                        // blocked title.
                        Text(
                            text = when (licenseStatus) {
                                "suspended" -> "SERVICIO SUSPENDIDO"
                                "expired" -> "SERVICIO EXPIRADO"
                                "inactive" -> "CUENTA INACTIVA"
                                else -> "ACCESO BLOQUEADO"
                            },
                            color = Color(0xFFFF5252),
                            fontSize = if (isMobile) 20.sp else 32.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        
                        // Uses the message from runLicenseCheck if there is one, else a prompt
                        // pointing to Settings.
                        Text(
                            text = licenseMessage ?: "Por favor, activa tu cuenta desde Settings",
                            color = Color(0xFF666666),

                            fontSize = if (isMobile) 14.sp else 18.sp,
                            textAlign = TextAlign.Center
                            
                        )

                        // Same action as tapping the overlay: close the block and open Settings.
                        Box(
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .background(Color(0xFF2C5F7D), RoundedCornerShape(8.dp))
                                .clickable { showBlockedDialog = false; showSettings = true }
                                .padding(horizontal = 32.dp, vertical = 16.dp)
                        ) {
                            Text(
                                text = "Ir a Settings",
                                color = Color.White,
                                fontSize = if (isMobile) 14.sp else 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        
        // Diálogo de Actualización Disponible (siempre después del contenido)
        if (showUpdateDialog && updateInfo != null) {
            // 0 = Ahora No, 1 = Actualizar
            var selectedUpdateOption by remember { mutableStateOf(1) }
            // The dialog box takes focus on first composition so keys come here; the root handler
            // also ignores keys while showUpdateDialog is true.
            val dialogFocusRequester = remember { FocusRequester() }

            LaunchedEffect(Unit) {
                dialogFocusRequester.requestFocus()
            }

            // zIndex 1000 keeps the update dialog above the blocked overlay.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .zIndex(1000f)
                    .clickable(enabled = false) { },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .width(if (isMobile) 280.dp else 450.dp)
                        .focusRequester(dialogFocusRequester)
                        .focusable()
                        .onKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && !isDownloadingUpdate) {
                                when (event.key) {
                                    // A and D act as left and right, next to the D-pad arrows.
                                    Key.DirectionLeft, Key.A -> {
                                        selectedUpdateOption = 0
                                        true
                                    }

                                    Key.DirectionRight, Key.D -> {
                                        selectedUpdateOption = 1
                                        true
                                    }

                                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                        // Option 0 only closes the dialog; updateInfo is left as
                                        // it is.
                                        if (selectedUpdateOption == 0) {
                                            // Cancelar
                                            showUpdateDialog = false
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !UpdateManager.canInstallPackages(context)) {
                                            // On Android O and later, without install permission
                                            // the app asks for it and closes the dialog; only
                                            // runUpdateCheck and this dialog set the flag, so it
                                            // stays closed.
                                            UpdateManager.requestInstallPermission(context)
                                            coroutineScope.launch {
                                                showUpdateDialog = false
                                            }
                                        } else {
                                            // Aceptar y Actualizar
                                            isDownloadingUpdate = true
                                            // The returned id and the id callback both set
                                            // downloadId, and polling starts once it is above 0.
                                            downloadId = UpdateManager.downloadAndInstallApk(
                                                context,
                                                updateInfo!!.apkUrl,
                                                { id -> downloadId = id },
                                                {
                                                    // The success callback ends the download state and
                                                    // closes the dialog.
                                                    isDownloadingUpdate = false
                                                    showUpdateDialog = false
                                                },
                                                { error ->
                                                    isDownloadingUpdate = false
                                                    // On error the flag drops, so the buttons return and
                                                    // the dialog stays open for another try.
                                                    Log.e("MainScreen", "Error: $error")
                                                }
                                            )
                                        }
                                        true
                                    }

                                    Key.Back, Key.Escape -> {
                                        if (!isDownloadingUpdate) {
                                            // The check on isDownloadingUpdate repeats the outer
                                            // guard, since keys are not handled at all while
                                            // downloading.
                                            showUpdateDialog = false
                                        }
                                        true
                                    }

                                    else -> false
                                }
                            } else false
                        }
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .padding(24.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = "Actualización",
                            modifier = Modifier.size(48.dp),
                            tint = Color(0xFF2C5F7D)
                        )

                        Text(
                            text = "Nueva Actualización",
                            color = Color(0xFF2C5F7D),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )

                        Text(
                            text = "Versión ${updateInfo?.version}",
                            color = Color(0xFF666666),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // Shows the installed version from UpdateRepository next to the offered
                        // one.
                        Text(
                            text = "Actual: ${updateRepository.getCurrentVersion()}",
                            color = Color(0xFF999999),
                            fontSize = 12.sp
                        )

                        // During a download the buttons are replaced by the bar, so no option can
                        // be picked.
                        if (isDownloadingUpdate) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Percent scaled to the 0-1 range the indicator takes; 50 becomes
                                // 0.5.
                                LinearProgressIndicator(
                                    progress = downloadProgress / 100f,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(6.dp),
                                    color = Color(0xFF2C5F7D)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Descargando $downloadProgress%",
                                    color = Color(0xFF666666),
                                    fontSize = 14.sp
                                )
                            }
                        } else {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // Tapping a button only selects it; the update starts or is
                                    // cancelled through the Enter keys in onKeyEvent.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(44.dp)
                                            .background(
                                                Color(if (selectedUpdateOption == 0) 0xFFBDBDBD else 0xFFE0E0E0),
                                                RoundedCornerShape(8.dp)
                                            )
                                            .border(
                                                width = if (selectedUpdateOption == 0) 3.dp else 0.dp,
                                                color = Color(0xFF2C5F7D),
                                                shape = RoundedCornerShape(8.dp)
                                            )
                                            .clickable { selectedUpdateOption = 0 },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "Ahora No",
                                            color = Color(0xFF333333),
                                            fontSize = 14.sp,
                                            fontWeight = if (selectedUpdateOption == 0) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }

                                    // The selected Actualizar button gets a darker fill and a cyan
                                    // border.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(44.dp)
                                            .background(
                                                if (selectedUpdateOption == 1) Color(0xFF1B4965) else Color(0xFF2C5F7D),
                                                RoundedCornerShape(8.dp)
                                            )
                                            .border(
                                                width = if (selectedUpdateOption == 1) 3.dp else 0.dp,
                                                color = Color(0xFF00BCD4),
                                                shape = RoundedCornerShape(8.dp)
                                            )
                                            .clickable { selectedUpdateOption = 1 },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "Actualizar",
                                            color = Color.White,
                                            fontSize = 14.sp,
                                            fontWeight = if (selectedUpdateOption == 1) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                }

                                // Hint for the key handler above: arrows choose, OK confirms.
                                Text(
                                    text = "\u25c4 \u25ba navegar | OK confirmar",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color(0xFF999999),
                                    fontSize = 11.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
