package com.zalvatro.btv12.data.model

/**
 * One programme of a channel's EPG timeline, with its start and end times ("HH:mm").
 */
data class TimelineItem(
    val titulo: String,
    val hora_inicio: String,
    val hora_fin: String
)
