/*
 * Gson maps a link-check reply into this class: only status is required, and the JSON key
 * fecha_vencimiento fills fechaVencimiento.
 */
package com.zalvatro.btv12.data.model

import com.google.gson.annotations.SerializedName

data class CheckLinkResponse(
    val status: String,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String? = null,
    val usuario: String? = null,
    val pin: String? = null,
    val id: String? = null,
    val mensaje: String? = null,
    val modo: String? = null,
    val error: String? = null
)
