/*
 * Groups a list of movies under a key and a display name.
 */
package com.zalvatro.btv12.data.model

data class MovieCategory(
    val cve: String,
    val nombre: String,
    val contenido: List<Movie>
)
