package com.zalvatro.btv12.data.model

/**
 * One entry of the main screen. tipo picks the screen it opens; pin "1" asks for the PIN first.
 */
data class Section(
    val name: String,
    val api: String,
    val type: String? = null,
    val tipo: Int,
    val pin: String? = null
)
