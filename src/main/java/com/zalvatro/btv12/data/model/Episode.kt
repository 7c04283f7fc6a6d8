/*
 * One episode: name, season and chapter numbers, video URL and synopsis.
 */
package com.zalvatro.btv12.data.model

data class Episode(
    val nombre: String,
    val temporada: Int,
    val capitulo: Int,
    val url_video: String,
    val sinopsis: String
)
