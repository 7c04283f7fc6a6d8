package com.zalvatro.btv12.data.model

data class LiveTVChannel(
    val cve: String? = null, // Puede ser null
    val nombre: String,
    val poster: String,
    val url_video: String,
    val epg: EPGData? = null, // EPG es opcional
    val epg_ahora: String? = null, // String directo
    val epg_despues: String? = null // String directo
) {
    // Métodos para manejar los diferentes formatos de EPG
    fun getCurrentProgram(): String {
        // A non-null epg title wins over epg_ahora even when empty; only a null falls through.
        return epg?.programa_actual?.titulo ?: epg_ahora ?: "Sin información"
    }

    fun getNextProgram(): String {
        return epg?.programa_siguiente?.titulo ?: epg_despues ?: "Sin información"
    }

    // Sustituyen un texto vacío por el valor por defecto
    fun getSafeCurrentProgram(): String {
        // Empty text becomes the default here, but epg_ahora is still not consulted.
        return getCurrentProgram().takeIf { it.isNotEmpty() } ?: "Sin información"
    }

    fun getSafeNextProgram(): String {
        return getNextProgram().takeIf { it.isNotEmpty() } ?: "Sin información"
    }
}
