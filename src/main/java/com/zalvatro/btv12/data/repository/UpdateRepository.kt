/*
 * Sends the installed versionName to update.php and turns the answer into an UpdateInfo.
 * isUpdateAvailable then decides whether that offer is really newer than the installed version.
 */
package com.zalvatro.btv12.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.zalvatro.btv12.data.model.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/**
 * Asks the server for a newer version than the installed one.
 */
class UpdateRepository(private val context: Context) {

    private val gson = Gson()

    fun getCurrentVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    /** Null when the server offers nothing or can't be reached. */
    suspend fun checkForUpdates(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val json = ApiClient.get(context, "update.php?version=" + URLEncoder.encode(getCurrentVersion(), "UTF-8"))
            // A blank body means no update. Any exception, including a parse error, is logged and
            // also gives null.
            if (json.isBlank()) null else gson.fromJson(json, UpdateInfo::class.java)
        } catch (e: Exception) {
            Log.e("UpdateRepository", "Error buscando actualizaciones: ${e.message}", e)
            null
        }
    }

    /** Compares dotted numeric versions, so "1.10" is newer than "1.9". */
    fun isUpdateAvailable(info: UpdateInfo): Boolean {
        val offered = info.version.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val installed = getCurrentVersion().split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(offered.size, installed.size)) {
            // For example, "1.10" against "1.9.2" gives [1,10] and [1,9,2]; at index 1 the
            // difference is 1, so the result is true. Missing or non-numeric parts count as 0, so
            // "1.0" against "1" gives false.
            val diff = offered.getOrElse(i) { 0 } - installed.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
