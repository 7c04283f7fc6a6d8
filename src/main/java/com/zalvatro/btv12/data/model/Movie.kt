/*
 * Holds one movie's catalogue text fields and view count, plus its video list.
 */
package com.zalvatro.btv12.data.model

/**
 * Only views_count is numeric; callers must parse year and duration themselves.
 */
data class Movie(
    val cve: String,
    val titulo_latino: String,
    val anio: String,
    val poster: String,
    val fondo: String,
    val duracion: String,
    val pais: String,
    val director: String,
    val clasificacion: String,
    val reparto: String,
    val trailer: String,
    val views_count: Int,
    val fecha: String,
    val sinopsis: String,
    val videos: List<MovieVideo>
)
