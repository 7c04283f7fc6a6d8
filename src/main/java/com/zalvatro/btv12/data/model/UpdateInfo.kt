package com.zalvatro.btv12.data.model

/**
 * The newest version the server offers and where its APK is downloaded from.
 */
data class UpdateInfo(
    val version: String,
    val apkUrl: String
)
