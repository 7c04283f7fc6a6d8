/*
 * Pairs one video URL with its format; movies keep several.
 */
package com.zalvatro.btv12.data.model

data class MovieVideo(
    val formato: String,
    val url: String
)
