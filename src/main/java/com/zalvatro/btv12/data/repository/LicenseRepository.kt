package com.zalvatro.btv12.data.repository

import android.content.Context
import com.google.gson.Gson
import com.zalvatro.btv12.data.model.CheckLinkResponse
import com.zalvatro.btv12.data.model.InsertCodeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import java.util.UUID

/**
 * The licence of this device, asked of the server by the device id. The last answer is kept so
 * it can be read again after a restart; the id is made once and kept.
 */
class LicenseRepository(private val context: Context) {

    private val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getUniqueId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /** Throws when the server can't be reached; callers catch. */
    suspend fun checkLicense(): CheckLinkResponse = withContext(Dispatchers.IO) {
        val json = ApiClient.get(context, "check_link.php?device_id=" + URLEncoder.encode(getUniqueId(), "UTF-8"))
        val response = gson.fromJson(json, CheckLinkResponse::class.java)
        prefs.edit().putString(KEY_LICENSE, json).apply()
        response
    }

    fun getCurrentLicenseData(): CheckLinkResponse? =
        prefs.getString(KEY_LICENSE, null)?.let { gson.fromJson(it, CheckLinkResponse::class.java) }

    suspend fun insertCode(code: String): InsertCodeResponse = withContext(Dispatchers.IO) {
        val json = ApiClient.post(context, "insert_code.php", mapOf("device_id" to getUniqueId(), "code" to code))
        gson.fromJson(json, InsertCodeResponse::class.java)
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_LICENSE = "license_data"
    }
}
