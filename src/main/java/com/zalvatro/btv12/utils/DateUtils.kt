package com.zalvatro.btv12.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    /** Minutos como dígitos ("112") a "1h 52min"; menos de una hora da "45min". Otro texto queda igual. */
    fun formatDuration(duracion: String): String {
        val minutes = duracion.trim().toIntOrNull() ?: return duracion
        return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}min" else "${minutes}min"
    }

    /** "2024-03-15 18:30:00" a ("15/03", "06:30", "PM"); una fecha ilegible da tres textos vacíos. */
    fun extractDateComponents(fecha: String): Triple<String, String, String> = try {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(fecha)!!
        Triple(
            SimpleDateFormat("dd/MM", Locale.US).format(date),
            SimpleDateFormat("hh:mm", Locale.US).format(date),
            SimpleDateFormat("a", Locale.US).format(date)
        )
    } catch (e: Exception) {
        Triple("", "", "")
    }
}
