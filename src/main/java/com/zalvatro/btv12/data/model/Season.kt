package com.zalvatro.btv12.data.model

/**
 * The episodes of one temporada, in the order the server gave them.
 */
data class Season(
    val seasonNumber: Int,
    val episodes: List<Episode>
)
