// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the calls the app makes (device login, QR codes, update check) and serves the files they
// point to, computing each answer from the request and the data file backend/backend.json.
package com.cyravel.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object Backend {
    /** The data file as loaded; the answers read it on each request. */
    val data: JsonObject = javaClass.getResourceAsStream("/backend/backend.json")!!
        .reader().use { JsonParser.parseReader(it).asJsonObject }

    private var baseUrl: String? = null

    /**
     * Starts the server once on 127.0.0.1:[port] and points the app at it through the system
     * property api.base.url. Returns the base URL.
     */
    @Synchronized
    fun start(port: Int): String {
        baseUrl?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val base = "http://127.0.0.1:$port/"
        server.createContext("/api/device_login") { send(it, login(form(it))) }
        server.createContext("/api/get_qr_codes") { send(it, qrCodes(form(it), base)) }
        server.createContext("/api/check_app_update_status") { send(it, update(base)) }
        server.createContext("/files/") { sendFile(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        System.setProperty("api.base.url", base)
        baseUrl = base
        return base
    }

    private fun login(form: Map<String, String>): JsonObject {
        val pin = form["device_code"].orEmpty()
        val device = data.getAsJsonObject("devices").getAsJsonObject(pin)
            ?: return answer(101, "Invalid PIN: no device is registered with $pin")
        return answer(200, "Login successful").apply { add("data", device) }
    }

    private fun qrCodes(form: Map<String, String>, base: String): JsonObject {
        val locationId = form["location_id"].orEmpty()
        val dutyPostId = form["dutypost_id"].orEmpty()
        val location = data.getAsJsonObject("locations").getAsJsonObject(locationId)
        if (location == null || location.getAsJsonArray("dutyposts").none { it.asString == dutyPostId }) {
            return answer(104, "No QR codes are set up for location $locationId at duty post $dutyPostId")
        }
        val tenants = JsonArray()
        for (t in location.getAsJsonArray("tenants").map { it.asJsonObject }) {
            tenants.add(t.deepCopy().apply {
                remove("qr")
                addProperty("form_link", base + "files/" + t["qr"].asString)
                addProperty("instruction", "Scan to register with ${t["tenant_name"].asString}")
            })
        }
        return answer(105, "QR codes found").apply {
            add("data", JsonObject().apply {
                addProperty("location", location["location"].asString)
                addProperty("location_id", locationId)
                addProperty("agency_id", location["agency_id"].asString)
                addProperty("location_qrcodes", location["qr"]?.let { base + "files/" + it.asString })
                add("tenant_qrcodes", tenants)
            })
        }
    }

    private fun update(base: String): JsonObject {
        val update = data.getAsJsonObject("update")
        return answer(200, "Update status").apply {
            add("app_version", update["app_version"])
            add("notes", update["notes"])
            addProperty("apk_url", base + "files/" + update["apk"].asString)
        }
    }

    private fun answer(code: Int, message: String) = JsonObject().apply {
        addProperty("error_code", code)
        addProperty("response_code", code.toString())
        addProperty("message", message)
    }

    private fun form(exchange: HttpExchange): Map<String, String> {
        val body = exchange.requestBody.readBytes().decodeToString()
        return (body + "&" + exchange.requestURI.rawQuery.orEmpty()).split('&').filter { '=' in it }
            .associate { pair ->
                val (k, v) = pair.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
    }

    private fun send(exchange: HttpExchange, body: JsonObject) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        respond(exchange, 200, body.toString().toByteArray())
    }

    private fun sendFile(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val bytes = javaClass.getResourceAsStream("/backend/files/$name")?.use { it.readBytes() }
            ?: return respond(exchange, 404, "no file $name".toByteArray())
        val type = if (name.endsWith(".png")) "image/png" else "application/vnd.android.package-archive"
        exchange.responseHeaders.add("Content-Type", type)
        respond(exchange, 200, bytes)
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
