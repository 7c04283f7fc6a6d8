/*
 * Holds a type code, timestamp, optional timezone and live TV categories.
 */
package com.zalvatro.btv12.data.model

data class LiveTVResponse(
    val tipo: Int,
    val timestamp: String,
    val timezone: String? = null, // Campo opcional
    val categorias: List<LiveTVCategory>
)
