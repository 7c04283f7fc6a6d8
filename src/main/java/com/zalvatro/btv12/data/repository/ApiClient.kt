/*
 * Each call opens a new HttpURLConnection with 15-second connect and read timeouts, sends the
 * request and reads the whole body as UTF-8 text. get goes straight from open to read. post first
 * writes a URL-encoded form body and then uses the same read, whose finally block disconnects
 * whatever happens.
 */
package com.zalvatro.btv12.data.repository

import android.content.Context
import com.zalvatro.btv12.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Blocking HTTP calls to the app's server, whose address is the string resource server_url.
 * path is relative to it ("movies.php", "movies.php?lista=infantil"). A non-2xx answer throws.
 */
internal object ApiClient {
    private const val TIMEOUT_MS = 15000

    fun get(context: Context, path: String): String {
        val connection = open(context, path)
        return read(connection)
    }

    fun post(context: Context, path: String, form: Map<String, String>): String {
        // Each key and value is URL-encoded and the pairs are joined with &. For example,
        // mapOf("code" to "a b") gives "code=a+b", and an empty map gives a zero-length body.
        val body = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        val connection = open(context, path)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        // Sends a Content-Length of exactly body.size without chunking, so the bytes written must
        // match that length.
        connection.setFixedLengthStreamingMode(body.size)
        try {
            connection.outputStream.use { it.write(body) }
        } catch (e: IOException) {
            // read is never reached after a failed write, so the connection is released here
            // before the error is rethrown.
            connection.disconnect()
            throw e
        }
        return read(connection)
    }

    private fun open(context: Context, path: String): HttpURLConnection {
        val url = URL(context.getString(R.string.server_url) + path)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
    }

    private fun read(connection: HttpURLConnection): String {
        try {
            // Reading responseCode sends the request, and it throws IOException when the server is
            // unreachable; the finally block still disconnects.
            val code = connection.responseCode
            if (code !in 200..299) {
                // The body of an error response is never read; only the status code ends up in the
                // message.
                throw IOException("Error del servidor: HTTP $code")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
