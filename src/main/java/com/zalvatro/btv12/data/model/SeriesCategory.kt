package com.zalvatro.btv12.data.model

/**
 * Holds the series of one category; contenido may be an empty list.
 */
data class SeriesCategory(
    val cve: String,
    val nombre: String,
    val contenido: List<Series>
)
