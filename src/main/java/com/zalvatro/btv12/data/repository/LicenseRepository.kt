package com.zalvatro.btv12.data.repository

import android.content.Context
import com.google.gson.Gson
import com.zalvatro.btv12.data.model.CheckLinkResponse
import com.zalvatro.btv12.data.model.InsertCodeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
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

    /** An unreachable server gives an "error" response, which is not kept. */
    suspend fun checkLicense(): CheckLinkResponse = withContext(Dispatchers.IO) {
        val json = try {
            ApiClient.get(context, "check_link.php?device_id=" + URLEncoder.encode(getUniqueId(), "UTF-8"))
        } catch (e: IOException) {
            return@withContext CheckLinkResponse(status = "error", mensaje = "Error al conectar con el servidor", error = e.message)
        }
        val response = gson.fromJson(json, CheckLinkResponse::class.java)
        prefs.edit().putString(KEY_LICENSE, json).apply()
        response
    }

    fun getCurrentLicenseData(): CheckLinkResponse? =
        prefs.getString(KEY_LICENSE, null)?.let { gson.fromJson(it, CheckLinkResponse::class.java) }

    /** An unreachable server gives an "error" response whose message the screen shows. */
    suspend fun insertCode(code: String): InsertCodeResponse = withContext(Dispatchers.IO) {
        try {
            val json = ApiClient.post(context, "insert_code.php", mapOf("device_id" to getUniqueId(), "code" to code))
            gson.fromJson(json, InsertCodeResponse::class.java)
        } catch (e: IOException) {
            InsertCodeResponse(status = "error", message = "Error al conectar con el servidor", error = e.message)
        }
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_LICENSE = "license_data"
    }
}
