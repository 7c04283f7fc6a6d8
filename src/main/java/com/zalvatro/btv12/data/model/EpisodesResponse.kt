/*
 * Wraps an episode list with a numeric status and a count.
 */
package com.zalvatro.btv12.data.model

data class EpisodesResponse(
    val status: Int,
    val count: Int,
    val data: List<Episode>
)
