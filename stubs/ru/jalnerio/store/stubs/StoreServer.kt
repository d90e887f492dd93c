// Stand-in for the store server, which can't be had here: the calls of data/Api.kt, on the JDK's
// built-in HTTP server, on a loopback port. The sign-in page is a plain stand-in for the sign-in
// service: it approves at once, as [email]. The feed comes from stubs/feed.json; sizes, SHA-256
// and download URLs are computed from the files it serves (stubs/files).
// Run by itself: see README.md.
package ru.jalnerio.store.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StoreServer(
    var feedFile: File = File("stubs/feed.json"),
    private val filesDir: File = File("stubs/files"),
    private val email: String = "tester@example.com",
    private val displayName: String = "Tester",
    port: Int = 0,
) : AutoCloseable {
    private class Code(val challenge: String, val deviceName: String)

    private val codes = ConcurrentHashMap<String, Code>()
    private val sessions = ConcurrentHashMap<String, String>() // token to device name
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, e.toString())
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            method == "GET" && path == "/device/start" -> start(exchange)
            method == "POST" && path == "/api/v1/device/exchange" -> exchange(exchange)
            method == "GET" && path.startsWith("/files/") -> file(exchange, path.removePrefix("/files/"))
            path.startsWith("/api/v1/device/") -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val device = token?.let { sessions[it] } ?: return respond(exchange, 401, "{}")
                when ("$method $path") {
                    "GET /api/v1/device/account" -> respond(exchange, 200, buildJsonObject {
                        put("email", email)
                        put("displayName", displayName)
                        put("deviceName", device)
                    }.toString())
                    "GET /api/v1/device/apps" -> respond(exchange, 200, feed())
                    "POST /api/v1/device/logout" -> {
                        sessions.remove(token)
                        respond(exchange, 200, "{}")
                    }
                    else -> respond(exchange, 404, "{}")
                }
            }
            else -> respond(exchange, 404, "{}")
        }
    }

    /** The sign-in page: approves at once and sends the browser back to the app with a one-time code. */
    private fun start(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val challenge = query["challenge"] ?: return respond(exchange, 400, "no challenge")
        val code = random()
        codes[code] = Code(challenge, query["name"].orEmpty())
        exchange.responseHeaders.add("Location", "updat://auth?code=${URLEncoder.encode(code, "UTF-8")}")
        respond(exchange, 302, "")
    }

    /** The code is used up here, whether or not the verifier matches. */
    private fun exchange(exchange: HttpExchange) {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val code = codes.remove(body["code"]?.jsonPrimitive?.content) ?: return respond(exchange, 400, "unknown code")
        val verifier = body["verifier"]?.jsonPrimitive?.content.orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != code.challenge) {
            return respond(exchange, 400, "verifier does not match")
        }
        val token = random()
        sessions[token] = code.deviceName
        respond(exchange, 200, buildJsonObject {
            put("token", token)
            put("tester", buildJsonObject {
                put("email", email)
                put("displayName", displayName)
            })
        }.toString())
    }

    /** The feed file's apps, each with the size, SHA-256 and URL of the file it names. */
    private fun feed(): String = buildJsonObject {
        put("apps", buildJsonArray {
            Json.parseToJsonElement(feedFile.readText()).jsonObject.getValue("apps").jsonArray.forEach { entry ->
                val app = entry.jsonObject
                val file = File(filesDir, app["file"]!!.jsonPrimitive.content)
                add(JsonObject(app - "file" + buildJsonObject {
                    put("sizeBytes", file.length())
                    put("sha256", MessageDigest.getInstance("SHA-256").digest(file.readBytes())
                        .joinToString("") { "%02x".format(it) })
                    put("downloadUrl", "$origin/files/${file.name}")
                }))
            }
        })
    }.toString()

    private fun file(exchange: HttpExchange, name: String) {
        val file = File(filesDir, name)
        if (name.contains('/') || !file.isFile) return respond(exchange, 404, "")
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun random(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
}

/** Serves on the loopback port given as the first argument (8080 by default) until stopped. */
fun main(args: Array<String>) {
    val server = StoreServer(port = args.firstOrNull()?.toInt() ?: 8080)
    println("store stand-in at ${server.origin}")
}
