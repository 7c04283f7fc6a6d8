/*
 * Reply to a code insertion: status and message are required, the JSON key device_id maps to
 * deviceId, and the rest are optional.
 */
package com.zalvatro.btv12.data.model

import com.google.gson.annotations.SerializedName

data class InsertCodeResponse(
    val status: String,
    val message: String,
    @SerializedName("device_id")
    val deviceId: String? = null,
    val code: String? = null,
    val expires: String? = null,
    val error: String? = null
)
