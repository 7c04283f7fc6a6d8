/*
 * Shows the settings screen for license activation and app updates, with all screen state kept in
 * remembered Compose state inside SettingsScreen. On entry it creates a five-character code with
 * generateActivationCode and registers it through LicenseRepository.insertCode. A looping
 * countdown then checks the license every ten seconds and renews the code every 300 seconds. Every
 * key goes to one handler on the root Box: Up and Down move between two options, Enter starts an
 * update check or a license check, and an open update dialog takes over the keys. An update found
 * by UpdateRepository opens a dialog whose download, started through UpdateManager, is polled by
 * an effect keyed on the download flag and id.
 */
package com.zalvatro.btv12.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.zalvatro.btv12.data.model.UpdateInfo
import com.zalvatro.btv12.data.repository.LicenseRepository
import com.zalvatro.btv12.data.repository.UpdateRepository
import com.zalvatro.btv12.utils.UpdateManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.security.SecureRandom

/**
 * Builds the whole screen: a banner, a left column with license details or an activation code and
 * its timer, a right column of options, and two overlays drawn over the rest by zIndex, the update
 * dialog at 1000 and the status toast at 999. onLicenseChanged is passed on to verifyLicense and
 * not called here.
 */
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onLicenseChanged: () -> Unit = {}
) {
    val context = LocalContext.current
    // Index into tabs of the highlighted option. Up and Down in handleKeyEvent change it, and so
    // do clicks on a SettingItem.
    var selectedTab by remember { mutableStateOf(0) }
    val licenseRepository = remember { LicenseRepository(context) }
    val updateRepository = remember { UpdateRepository(context) }
    // Coroutines launched from this scope are tied to the screen's composition and are cancelled
    // when it leaves, including update checks and license checks still running.
    var coroutineScope = rememberCoroutineScope()
    var timeRemaining by remember { mutableStateOf(300) } // 300 segundos = 5 minutos
    var activationCode by remember { mutableStateOf("") }
    // While true, the code panel shows a spinner in place of the code. The flag is only true
    // during an insertCode call.
    var isGeneratingCode by remember { mutableStateOf(false) }
    // Holds the message from a failed first insert. The renewal in the timer loop does not set it,
    // so once set it stays on screen.
    var codeError by remember { mutableStateOf<String?>(null) }
    // Read once when the screen is first composed. After that only the updateLicenseInfo callbacks
    // given to verifyLicense replace it.
    var licenseInfo by remember { mutableStateOf(licenseRepository.getCurrentLicenseData()) }
    // Turns the second option's label into "Verificando..." until the updateLicenseInfo callback
    // of the manual check runs.
    var isVerifyingLicense by remember { mutableStateOf(false) }
    
    // Estados para actualización
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // The dialog draws only if this is true and updateInfo is non-null, and while it is true the
    // key handler consumes every key.
    var showUpdateDialog by remember { mutableStateOf(false) }
    // While true the dialog shows a progress bar in place of its buttons.
    var isDownloadingUpdate by remember { mutableStateOf(false) }
    // Percentage from 0 to 100. The progress bar gets it divided by 100, so 45 draws as 0.45.
    var downloadProgress by remember { mutableStateOf(0) }
    // -1 means no download has been enqueued. The monitor effect only polls while this is
    // positive.
    var downloadId by remember { mutableStateOf(-1L) }
    // When non-null, a centred toast shows this text.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    
    // The order is part of the logic: the Enter handler runs the update check for index 0 and the
    // license check for index 1, and the list at the bottom puts the "Verificando..." label on
    // index 1.
    val tabs = listOf(
        "Buscar Actualizacion",
        "Verificar Licencia Ahora"
    )
    
    // Generate code and insert into API on first load
    LaunchedEffect(Unit) {
        // The code is assigned before the spinner turns on. The inactive panel shows it only once
        // insertCode returns.
        activationCode = generateActivationCode()
        isGeneratingCode = true
        // Suspends until the server replies. Any status other than "success" puts the reply's
        // message into codeError, which shows under the timer.
        val response = licenseRepository.insertCode(activationCode)
        isGeneratingCode = false
        if (response.status != "success") {
            codeError = response.message
        }
    }
    
    // Timer countdown and periodic license check
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is composed. Each pass of the outer loop is one
        // 300-second cycle that ends with a new code.
        while (true) {
            while (timeRemaining > 0) {
                delay(1000)
                // Counts down one second per tick. The first tick brings 300 to 299, so the check
                // below fires at 290, 280 and so on down to 0: thirty checks per cycle.
                timeRemaining--
                
                // Check license every 10 seconds
                if (timeRemaining % 10 == 0) {
                    // Launched as a separate job so a slow verification does not hold up the
                    // one-second ticks of this loop.
                    coroutineScope.launch {
                        verifyLicense(
                            licenseRepository,
                            onLicenseChanged,
                            updateLicenseInfo = { licenseInfo = it }
                        )
                    }
                }
            }
            // Reset when time runs out
            activationCode = generateActivationCode()
            // Reset before the insert, so the timer reads 05:00 while the spinner shows. The reply
            // of this insert is not read.
            timeRemaining = 300
            isGeneratingCode = true
            licenseRepository.insertCode(activationCode)
            isGeneratingCode = false
        }
    }
    
    // LaunchedEffect para monitorear progreso de descarga
    LaunchedEffect(isDownloadingUpdate, downloadId) {
        // Keyed on the flag and the id, so this effect restarts whenever either changes.
        // downloadId stays at -1 until a download has started, and the `> 0` test keeps polling
        // from starting before then.
        if (isDownloadingUpdate && downloadId > 0) {
            // Gives the download service a moment before the first progress query.
            delay(500) // Inicial delay
            while (true) {
                // The value is read as a percentage. Reaching 100 or more clears the flag, which
                // ends this loop and, because the flag is a key, restarts the effect, which then
                // does nothing.
                downloadProgress = UpdateManager.getDownloadProgress(context, downloadId)
                
                // Actualizar estado si se completó la descarga
                if (downloadProgress >= 100) {
                    isDownloadingUpdate = false
                }
                
                // Also stops when a callback of downloadAndInstallApk has cleared the flag in the
                // meantime.
                if (!isDownloadingUpdate) break
                // Polls twice a second, so the bar moves in steps no finer than the query returns.
                delay(500)
            }
        }
    }

    // Splits the seconds into minutes and seconds, each padded to two digits. For example, 185
    // gives 03 and 05, shown as "03:05".
    val timeText = String.format("%02d:%02d", timeRemaining / 60, timeRemaining % 60)

    // A device with either the leanback or the television feature counts as a TV. The same test is
    // repeated in SettingsBannerHeader, so the banner and the body pick the same sizes.
    val isTV = context.packageManager.hasSystemFeature("android.software.leanback") ||
               context.packageManager.hasSystemFeature("android.hardware.type.television")
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    // Compact only for non-TV screens no wider than 850dp. A phone at 800dp is compact, while a TV
    // of any width is not.
    val isCompact = screenWidth <= 850 && !isTV

    // Adaptive sizes
    val horizontalPadding = if (isCompact) 20.dp else 60.dp
    // Each size has a compact and a regular value, and the layout below reads them in place of
    // fixed numbers.
    val titleFontSize = if (isCompact) 18.sp else 22.sp
    val contentFontSize = if (isCompact) 14.sp else 16.sp
    val verticalSpacing = if (isCompact) 8.dp else 12.dp

    // Focus requester para el contenedor
    val focusRequester = remember { FocusRequester() }
    // Botones del diálogo de actualización
    val cancelButtonRequester = remember { FocusRequester() }
    // These two requesters are attached only while the dialog shows its buttons, so the key
    // handler uses them only in that state.
    val updateButtonRequester = remember { FocusRequester() }
    
    // Solicitar foco al iniciar, y otra vez cuando el diálogo de actualización se cierra o
    // cambia sus botones por la descarga
    LaunchedEffect(showUpdateDialog, isDownloadingUpdate) {
        // The root Box must hold focus, or its onKeyEvent gets no D-pad keys. Focus goes back to
        // it on first show, after the dialog closes, and once a download replaces the buttons.
        if (!showUpdateDialog || isDownloadingUpdate) focusRequester.requestFocus()
    }

    // Manejador de eventos para mover el foco
    val handleKeyEvent: (KeyEvent) -> Boolean = { event ->
        if (showUpdateDialog) {
            // Left and Right move focus between the dialog's buttons, and Enter reaches the focused
            // one before this handler. Back closes it; while a download runs the buttons are gone
            // and nothing acts. No key reaches the tabs behind it.
            if (event.type == KeyEventType.KeyDown && !isDownloadingUpdate) {
                when (event.key) {
                    // These requests only work while the dialog shows its buttons, which the
                    // !isDownloadingUpdate test above ensures.
                    Key.DirectionLeft -> cancelButtonRequester.requestFocus()
                    Key.DirectionRight -> updateButtonRequester.requestFocus()
                    Key.Back, Key.Escape -> showUpdateDialog = false
                    else -> {}
                }
            }
            // True for every event, key up included, so nothing behind the dialog reacts while it
            // is open.
            true
        } else if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionUp -> {
                    // Wraps around. Up from index 0 goes to tabs.size - 1, which is 1 with the two
                    // options.
                    selectedTab = if (selectedTab > 0) selectedTab - 1 else tabs.size - 1
                    true
                }
                Key.DirectionDown -> {
                    // Wraps the other way. Down from 1 returns to 0.
                    selectedTab = if (selectedTab < tabs.size - 1) selectedTab + 1 else 0
                    true
                }
                Key.Enter, Key.DirectionCenter -> {
                    // Ejecutar acción según la opción seleccionada
                    when (selectedTab) {
                        0 -> { // Buscar Actualizacion
                            // The check runs in the screen's scope, so the key returns at once
                            // while the toast shows progress.
                            coroutineScope.launch {
                                statusMessage = "Buscando actualizaciones..."
                                // null: the server can't be reached or offers nothing.
                                val data = updateRepository.checkForUpdates()
                                // The dialog opens only when data came back and isUpdateAvailable
                                // accepts it. In every other case a "no updates" toast stays for
                                // three seconds and is then cleared.
                                if (data != null && updateRepository.isUpdateAvailable(data)) {
                                    updateInfo = data
                                    showUpdateDialog = true
                                    statusMessage = null
                                } else {
                                    statusMessage = "No hay actualizaciones disponibles"
                                    delay(3000)
                                    statusMessage = null
                                }
                            }
                            true
                        }
                        1 -> { // Verificar Licencia Ahora
                            // Set before the launch so the label changes on the same frame as the
                            // key press. It is cleared only inside the updateLicenseInfo callback.
                            isVerifyingLicense = true
                            coroutineScope.launch {
                                // Same call as the timer's ten-second check, but this callback
                                // also clears the verifying flag.
                                verifyLicense(
                                    licenseRepository,
                                    onLicenseChanged,
                                    updateLicenseInfo = { 
                                        licenseInfo = it
                                        isVerifyingLicense = false
                                    }
                                )
                            }
                            true
                        }
                        else -> false
                    }
                }
                // Both keys leave the screen through the same callback as the banner's back arrow.
                Key.Escape, Key.Back -> {
                    onBackClick()
                    true
                }
                else -> false
            }
        } else {
            false
        }
    }

    // focusRequester is placed before focusable, so the requests in the effect above land on this
    // Box. Key events from focused children, such as the dialog buttons, bubble up to this
    // onKeyEvent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                handleKeyEvent(event)
            }
    ) {
        // Contenido principal
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Header con banner azul
            SettingsBannerHeader(onBackClick = onBackClick)

            // Contenedor principal con scroll
            val scrollState = rememberScrollState()
            
            // weight(1f) gives the row the height left below the banner, and verticalScroll lets
            // both columns scroll together when their content is taller.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = horizontalPadding, vertical = if (isCompact) 15.dp else 25.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isCompact) 30.dp else 50.dp)
            ) {
            // LEFT COLUMN - License Information
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing)
            ) {
                // Only the exact status "active" counts. A null licenseInfo or any other status
                // shows the inactive panel with the activation code.
                val isActive = licenseInfo?.status == "active"
                Text(
                    text = if (isActive) "Cuenta Activa" else "Cuenta Inactiva",
                    color = if (isActive) Color(0xFF4CAF50) else Color(0xFFFF5252),
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Bold
                )
                
                Spacer(modifier = Modifier.height(8.dp))
                
                if (isActive) {
                    // The green card reads its fields from licenseInfo and prints "N/A" for any
                    // that are null.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFE8F5E9), RoundedCornerShape(6.dp))
                            .padding(12.dp)
                    ) {
                        Column {
                            Text(
                                text = "Usuario: ${licenseInfo?.usuario ?: "N/A"}",
                                color = Color(0xFF2E7D32),
                                fontSize = contentFontSize,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "Vence: ${licenseInfo?.fechaVencimiento ?: "N/A"}",
                                color = Color(0xFF2E7D32),
                                fontSize = contentFontSize
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "ID: ${licenseRepository.getUniqueId()}",
                                color = Color(0xFF666666),
                                fontSize = (contentFontSize.value - 2).sp
                            )
                        }
                    }
                } else {
                    // Activation code section (only if license is NOT active)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFE0E0E0), RoundedCornerShape(6.dp))
                            .padding(12.dp)
                    ) {
                        Column {
                            Text(
                                text = "Código de Activación:",
                                color = Color(0xFF666666),
                                fontSize = contentFontSize,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The spinner takes the code's place only while an insert is running.
                            // The ID line below shows in both cases.
                            if (isGeneratingCode) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = Color(0xFF1976D2)
                                )
                            } else {
                                Text(
                                    text = activationCode,
                                    color = Color(0xFF1976D2),
                                    fontSize = if (isCompact) 24.sp else 32.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 4.sp
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "ID: ${licenseRepository.getUniqueId()}",
                                color = Color(0xFF999999),
                                fontSize = (contentFontSize.value - 2).sp
                            )
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Timer
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (timeRemaining <= 30) Color(0xFFFF5252) else Color(0xFF4CAF50),
                                RoundedCornerShape(6.dp)
                            )
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows timeText, which is recomputed on every recomposition after a tick.
                        Text(
                            text = "Tiempo restante: $timeText",
                            color = Color.White,
                            fontSize = if (isCompact) 16.sp else 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // Error message if any
                    if (codeError != null) {
                        Spacer(modifier = Modifier.height(8.dp))
                        // The Elvis fallback only satisfies the type. The surrounding if already
                        // rules out null.
                        Text(
                            text = codeError ?: "",
                            color = Color.Red,
                            fontSize = contentFontSize
                        )
                    }
                }
            }

            // RIGHT COLUMN - Options
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing)
            ) {
                Text(
                    text = "Opciones",
                    color = Color(0xFF666666),
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Draws one row per entry in tabs. A click only moves the selection, and the
                // action runs through Enter or DirectionCenter in handleKeyEvent.
                tabs.forEachIndexed { index, option ->
                    SettingItem(
                        text = if (index == 1 && isVerifyingLicense) "Verificando..." else option,
                        selected = selectedTab == index,
                        onClick = {
                            selectedTab = index
                        },
                        fontSize = contentFontSize
                    )
                }
            }
            }
        }
        
        // Modal de actualización
        if (showUpdateDialog && updateInfo != null) {
            // The dimmed full-screen layer sits above the status toast's 999, so a toast cannot
            // cover the dialog.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .zIndex(1000f),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .padding(40.dp)
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .padding(40.dp)
                        .width(if (isCompact) 300.dp else 500.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "Actualización",
                        modifier = Modifier.size(60.dp),
                        tint = Color(0xFF2C5F7D)
                    )
                    
                    Text(
                        text = "Nueva Actualización",
                        color = Color(0xFF2C5F7D),
                        fontSize = if (isCompact) 18.sp else 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    
                    Text(
                        text = "Versión ${updateInfo?.version}",
                        color = Color(0xFF666666),
                        fontSize = if (isCompact) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // Progreso de descarga
                    if (isDownloadingUpdate) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Fills in step with the monitor effect's writes to downloadProgress.
                            LinearProgressIndicator(
                                progress = downloadProgress / 100f,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(6.dp),
                                color = Color(0xFF2C5F7D)
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Descargando... $downloadProgress%",
                                color = Color(0xFF666666),
                                fontSize = 14.sp
                            )
                        }
                    } else {
                        // Botones: Actualizar takes focus, and the focused one gets a blue border
                        var cancelFocused by remember { mutableStateOf(false) }
                        var updateFocused by remember { mutableStateOf(false) }
                        // Runs each time the button row enters composition: when the dialog opens,
                        // and again when a failed download brings the buttons back. It moves focus
                        // to Actualizar.
                        LaunchedEffect(Unit) { updateButtonRequester.requestFocus() }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Botón Cancelar
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
                                    .border(3.dp, if (cancelFocused) Color(0xFF0000FF) else Color.Transparent, RoundedCornerShape(8.dp))
                                    .focusRequester(cancelButtonRequester)
                                    .onFocusChanged { cancelFocused = it.isFocused }
                                    .clickable {
                                        // Closing the dialog also brings focus back to the root
                                        // Box through the effect keyed on showUpdateDialog.
                                        showUpdateDialog = false
                                    }
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "Cancelar",
                                    color = Color(0xFF666666),
                                    fontSize = if (isCompact) 12.sp else 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            
                            // Botón Actualizar
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(Color(0xFF2C5F7D), RoundedCornerShape(8.dp))
                                    .border(3.dp, if (updateFocused) Color(0xFF0000FF) else Color.Transparent, RoundedCornerShape(8.dp))
                                    .focusRequester(updateButtonRequester)
                                    .onFocusChanged { updateFocused = it.isFocused }
                                    .clickable {
                                        // Without install permission, this press only asks for it.
                                        // Nothing is downloaded, and Actualizar must be pressed
                                        // again once permission is granted.
                                        if (!UpdateManager.canInstallPackages(context)) {
                                            UpdateManager.requestInstallPermission(context)
                                        } else {
                                            // The flag is set before downloadId is assigned. The
                                            // monitor effect waits until a positive id arrives,
                                            // either from this return value or from
                                            // onDownloadEnqueued.
                                            isDownloadingUpdate = true
                                            // Both the return value and onDownloadEnqueued write
                                            // the id. A positive id from either one lets the
                                            // monitor effect start polling.
                                            downloadId = UpdateManager.downloadAndInstallApk(
                                                context = context,
                                                apkUrl = updateInfo!!.apkUrl,
                                                onDownloadEnqueued = { id ->
                                                    downloadId = id
                                                },
                                                onDownloadComplete = {
                                                    isDownloadingUpdate = false
                                                    showUpdateDialog = false
                                                },
                                                onDownloadError = { error ->
                                                    isDownloadingUpdate = false
                                                    Log.e("Settings", "Error: $error")
                                                }
                                            )
                                        }
                                    }
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "Actualizar",
                                    color = Color.White,
                                    fontSize = if (isCompact) 12.sp else 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
        
        // Mensaje de estado (buscando, etc.)
        if (statusMessage != null) {
            // Full-screen but without a background or click handler, it only centres the toast
            // over the content.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(999f),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .background(Color(0xFF2C5F7D), RoundedCornerShape(8.dp))
                        .padding(horizontal = 32.dp, vertical = 16.dp)
                ) {
                    Text(
                        text = statusMessage!!,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Draws the blue title bar with a clickable back arrow. It computes isCompact the same way
 * SettingsScreen does, so it needs no parameters beyond the callback.
 */
@Composable
fun SettingsBannerHeader(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isTV = context.packageManager.hasSystemFeature("android.software.leanback") ||
               context.packageManager.hasSystemFeature("android.hardware.type.television")
    // Compact banners are 50dp high, and all others, including every TV, are 90dp.
    val isCompact = configuration.screenWidthDp <= 850 && !isTV

    // Banner azul
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isCompact) 50.dp else 90.dp)
            .background(Color(0xFF2C5F7D))
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 30.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Botón Volver
            Box(
                modifier = Modifier
                    .clickable { onBackClick() }
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The arrow is only clickable with a pointer or touch. D-pad Back is handled by
                // SettingsScreen's key handler.
                Text(
                    text = "←",
                    color = Color.White,
                    fontSize = if (isCompact) 32.sp else 48.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Título
            Text(
                text = "Settings",
                color = Color.White,
                fontSize = if (isCompact) 20.sp else 32.sp,
                fontWeight = FontWeight.Bold
            )

            // Espaciador para centrar el título
            Spacer(modifier = Modifier.width(if (isCompact) 40.dp else 56.dp))
        }
    }
}

/**
 * Draws one option row. Selection is set by the caller and is not tied to focus: a selected row
 * gets a grey fill, a 3dp blue border and semi-bold text.
 */
@Composable
fun SettingItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    fontSize: TextUnit = 16.sp
) {
    // Unselected rows get a zero-width border and a transparent fill, so every row keeps the same
    // padding and size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) Color(0xFFE0E0E0) else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .border(
                width = if (selected) 3.dp else 0.dp,
                color = Color(0xFF0000FF),
                shape = RoundedCornerShape(4.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = Color(0xFF666666),
            fontSize = fontSize,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * One shared instance for the process, so each call to generateActivationCode draws from the same
 * generator.
 */
private val activationCodeRandom = SecureRandom()

// Function to generate random 5-char code
fun generateActivationCode(): String {
    val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    // Picks five characters, each drawn on its own with possible repeats, from 32 choices. That
    // gives 32^5 = 33,554,432 possible codes.
    return (1..5).map { chars[activationCodeRandom.nextInt(chars.length)] }.joinToString("")
}
