package com.zalvatro.btv12.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Descarga el APK de una actualización con el DownloadManager del sistema y abre el instalador.
 */
object UpdateManager {
    private const val APK_NAME = "update.apk"
    private const val APK_MIME = "application/vnd.android.package-archive"

    // Desde API 26 cada app necesita el permiso de "orígenes desconocidos" para instalar APKs
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun requestInstallPermission(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Encola la descarga en la carpeta externa de la app y devuelve su id (también entregado por
     * onDownloadEnqueued). Al terminar con éxito abre el instalador y llama a onDownloadComplete.
     */
    fun downloadAndInstallApk(
        context: Context,
        apkUrl: String,
        onDownloadEnqueued: (Long) -> Unit,
        onDownloadComplete: () -> Unit,
        onDownloadError: (String) -> Unit
    ): Long {
        val apkFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)
        // Un APK anterior haría que el DownloadManager guarde el nuevo con otro nombre
        apkFile.delete()
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle("Actualización")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        onDownloadEnqueued(downloadId)

        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                appContext.unregisterReceiver(this)
                val successful = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                    cursor.moveToFirst() &&
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                }
                if (!successful) {
                    onDownloadError("La descarga de la actualización falló")
                    return
                }
                val apkUri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", apkFile)
                val install = Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, APK_MIME)
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(install)
                onDownloadComplete()
            }
        }
        // El aviso de fin de descarga lo envía la app de descargas del sistema, por eso EXPORTED
        ContextCompat.registerReceiver(
            appContext, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED
        )
        return downloadId
    }

    // Porcentaje descargado (0 mientras el tamaño total no se conoce)
    fun getDownloadProgress(context: Context, downloadId: Long): Int {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) return 0
            val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            return if (total > 0) (soFar * 100 / total).toInt() else 0
        }
    }
}
