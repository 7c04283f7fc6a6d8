// A stand-in for the app's real server, which can't be had here. It answers every call the
// app's repositories make on 127.0.0.1:8089 from the data in stubs/data.json (or the file named by
// the system property stub.data), computing each answer from the request. Its licence check
// always refuses. Started by the tests (StubServer.start()) and by the README (main below).
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object StubServer {
    const val PORT = 8089

    /** Device id → the last activation code received for it. */
    val codes: MutableMap<String, String> = ConcurrentHashMap()

    private val gson = Gson()
    private var server: HttpServer? = null
    private lateinit var data: JsonObject

    @Synchronized
    fun start() {
        if (server != null) return
        val path = System.getProperty("stub.data") ?: "stubs/data.json"
        data = JsonParser.parseString(File(path).readText(Charsets.UTF_8)).asJsonObject
        val created = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        } catch (e: BindException) {
            // Another process (an earlier `main`, another test run) already serves this port.
            System.err.println("StubServer: port $PORT in use, using the server already there")
            return
        }
        server = created.apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } catch (e: Exception) {
                    send(exchange, 500, e.toString())
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
            start()
        }
    }

    /** Makes the server unreachable until the next start() (for tests of the app's error paths). */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val query = params(exchange.requestURI.rawQuery)
        when (path) {
            "sections.php" -> sendJson(exchange, data["sections"])
            "movies.php" -> {
                val lista = query["lista"]
                val movies = if (lista == null) data["movies"] else data.getAsJsonObject("lists")[lista]
                if (movies == null) send(exchange, 404, "Lista no encontrada") else sendJson(exchange, movies)
            }
            "series.php" -> sendJson(exchange, data["series"])
            "episodes.php" -> {
                val episodes = data.getAsJsonObject("episodes")[query["cve"] ?: ""]?.asJsonArray ?: JsonArray()
                sendJson(exchange, JsonObject().apply {
                    addProperty("status", 1)
                    addProperty("count", episodes.size())
                    add("data", episodes)
                })
            }
            "livetv.php" -> {
                val tipo = query["tipo"]?.toIntOrNull() ?: 0
                sendJson(exchange, JsonObject().apply {
                    addProperty("tipo", tipo)
                    addProperty("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                    addProperty("timezone", TimeZone.getDefault().id)
                    add("categorias", data.getAsJsonObject("livetv")[tipo.toString()] ?: JsonArray())
                })
            }
            "check_link.php" -> sendJson(exchange, JsonObject().apply {
                // Always refuses, for any device and any code received.
                addProperty("status", "inactive")
                addProperty("mensaje", "Cuenta inactiva: activa tu cuenta con el código")
                addProperty("id", query["device_id"])
            })
            "insert_code.php" -> {
                val form = params(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val deviceId = form["device_id"]
                val code = form["code"]
                if (exchange.requestMethod != "POST" || deviceId == null || code == null) {
                    send(exchange, 400, "Faltan device_id y code")
                    return
                }
                codes[deviceId] = code
                sendJson(exchange, JsonObject().apply {
                    addProperty("status", "success")
                    addProperty("message", "Código registrado")
                    addProperty("device_id", deviceId)
                    addProperty("code", code)
                })
            }
            "update.php" -> {
                val latest = data.getAsJsonObject("update")["version"].asString
                if (isNewer(latest, query["version"] ?: "0")) {
                    val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$PORT"
                    sendJson(exchange, JsonObject().apply {
                        addProperty("version", latest)
                        addProperty("apkUrl", "http://$host/app.apk")
                    })
                } else {
                    exchange.sendResponseHeaders(204, -1)
                }
            }
            "app.apk" -> {
                val bytes = ByteArray(4096) { (it % 251).toByte() }
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            else -> send(exchange, 404, "No encontrado: $path")
        }
    }

    private fun isNewer(a: String, b: String): Boolean {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun sendJson(exchange: HttpExchange, body: Any?) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(exchange, 200, gson.toJson(body))
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main() {
    StubServer.start()
    println("Servidor de prueba en http://127.0.0.1:${StubServer.PORT}/ (Ctrl+C para salir)")
    Thread.currentThread().join()
}
