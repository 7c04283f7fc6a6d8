/*
 * Shows a modal PIN keypad made of a fixed grid of PinKey boxes. PinInputDialog keeps the typed
 * digits and an error flag in remembered state. Each key's click edits that state, and Aceptar
 * compares the digits with correctPin. Each PinKey tracks its own focus to switch its colour and
 * border, so it is visible which key OK will press.
 */
package com.zalvatro.btv12.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Diálogo de PIN con teclado numérico: se usa con el D-pad (flechas + OK) o tocando las teclas.
// Solo un PIN correcto llama a onPinSuccess; uno incorrecto muestra el error y el diálogo sigue abierto.
@Composable
fun PinInputDialog(correctPin: String, onPinSuccess: () -> Unit, onDismiss: () -> Unit) {
    // The typed digits; nothing caps their length, since every digit key appends.
    var pin by remember { mutableStateOf("") }
    // Only ever set to true here, so "PIN incorrecto" stays visible until the dialog leaves
    // composition.
    var pinError by remember { mutableStateOf(false) }
    // Attached only to key "1" and used by the LaunchedEffect below.
    val firstKeyRequester = remember { FocusRequester() }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "PIN",
                modifier = Modifier.size(40.dp),
                tint = Color(0xFF2C5F7D)
            )
            Text(
                text = "Ingresa tu PIN",
                color = Color(0xFF2C5F7D),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Shows one dot per digit and "-" when nothing has been typed, so the line is never
            // blank.
            Text(
                text = "•".repeat(pin.length).ifEmpty { "-" },
                color = Color(0xFF333333),
                fontSize = 24.sp,
                letterSpacing = 6.sp
            )
            if (pinError) {
                Text(text = "PIN incorrecto", color = Color(0xFFFF5252), fontSize = 14.sp)
            }
            // Four rows of three keys, laid out top to bottom as listed.
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Borrar", "0", "Aceptar"))
                .forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { key ->
                            PinKey(
                                text = key,
                                modifier = if (key == "1") Modifier.focusRequester(firstKeyRequester) else Modifier
                            ) {
                                when (key) {
                                    "Borrar" -> pin = pin.dropLast(1)
                                    "Aceptar" -> if (pin == correctPin) {
                                        // The dialog does not close itself; the caller must remove
                                        // it from composition.
                                        onPinSuccess()
                                    } else {
                                        pinError = true
                                        pin = ""
                                    }
                                    else -> pin += key
                                }
                            }
                        }
                    }
                }
        }
        // Keyed on Unit, so it runs once when the dialog content enters composition, not on every
        // change to the PIN.
        LaunchedEffect(Unit) {
            // El foco empieza en la tecla "1" para que el D-pad recorra el teclado
            firstKeyRequester.requestFocus()
        }
    }
}

@Composable
private fun PinKey(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Each key's own flag, updated by onFocusChanged and used for its colours.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(width = 80.dp, height = 44.dp)
            .background(if (focused) Color(0xFF1B4965) else Color(0xFF2C5F7D), RoundedCornerShape(8.dp))
            .border(if (focused) 3.dp else 0.dp, Color(0xFF00BCD4), RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
