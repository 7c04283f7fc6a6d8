package com.zalvatro.btv12.ui.screens

import java.text.SimpleDateFormat
import java.util.Locale

/** "2024-03-15 18:30:00" a "15 de marzo de 2024"; una fecha ilegible se muestra tal cual. */
fun formatDateToSpanish(fecha: String): String = try {
    SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es", "ES"))
        .format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(fecha)!!)
} catch (e: Exception) {
    fecha
}
