/*
 * A live-TV category: the key cve, a display name and its channels.
 */
package com.zalvatro.btv12.data.model

data class LiveTVCategory(
    val cve: String,
    val nombre: String,
    val contenido: List<LiveTVChannel>
)
