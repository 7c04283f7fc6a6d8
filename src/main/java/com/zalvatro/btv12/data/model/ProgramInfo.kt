package com.zalvatro.btv12.data.model

/**
 * A programme of the EPG; titulo may be absent.
 */
data class ProgramInfo(
    val titulo: String? = null
)
