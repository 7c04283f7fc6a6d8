package com.zalvatro.btv12.data.model

/**
 * Every field is required and non-null, like Movie's; anio and fecha stay raw strings.
 */
data class Series(
    val cve: String,
    val titulo_latino: String,
    val anio: String,
    val poster: String,
    val fondo: String,
    val pais: String,
    val director: String,
    val clasificacion: String,
    val reparto: String,
    val fecha: String
)
