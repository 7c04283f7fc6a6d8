/*
 * Parsed guide data: nullable current and next ProgramInfo entries, plus a timeline list that
 * defaults to empty.
 */
package com.zalvatro.btv12.data.model

import com.google.gson.annotations.SerializedName

data class EPGData(
    @SerializedName("programa_actual")
    val programa_actual: ProgramInfo? = null,
    @SerializedName("programa_siguiente")
    val programa_siguiente: ProgramInfo? = null,
    val timeline: List<TimelineItem> = emptyList()
)
