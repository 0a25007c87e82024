/*
 * Stand-in for the Passlast sync server, which can't be had here: a small working replacement on
 * the JDK's HTTP server that keeps accounts, tokens and item blobs in memory and serves under
 * /api/v1 what PasslastApi calls. It sees only what the app sends: auth keys and ciphertext.
 * Tests and the start run it in-process on a free local port; main() runs it alone.
 */
package ru.jalladex.passlast.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** [accessTtlMs]: how long an access token lives, read at each request. */
class SyncServer(port: Int = 0, var accessTtlMs: Long = 15 * 60_000L) {

    private class Item(val id: String, var blob: String, var rev: Int, var deleted: Boolean, var seq: Long, var at: String)

    private class Account(val id: String, val email: String, val authKey: String, val salt: String) {
        val createdAt = Instant.now().toString()
        var seq = 0L
        val items = linkedMapOf<String, Item>()
    }

    private class Tokens(val account: Account, val access: String, val refresh: String) {
        val issuedAt = System.currentTimeMillis()
    }

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Tokens>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/api/v1"

    init {
        http.createContext("/api/v1/") { handle(it) }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            route(ex.requestMethod, ex.requestURI.path.removePrefix("/api/v1"), ex)
        } catch (e: Failure) {
            e.status to buildJsonObject {
                put("error", buildJsonObject { put("code", e.code); put("message", e.message) })
            }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, ex: HttpExchange): Pair<Int, JsonElement> {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        fun str(key: String) = body[key]?.jsonPrimitive?.content.orEmpty()
        val itemId = path.removePrefix("/vault/items/").takeIf { path.startsWith("/vault/items/") }
        return when {
            method == "GET" && path == "/health" -> 200 to buildJsonObject { put("status", "ok") }
            method == "POST" && path == "/auth/register" -> {
                val email = str("email")
                if (!EMAIL.matches(email)) throw Failure(400, "invalid_email", "bad email")
                if (str("auth_key").length < 16) throw Failure(400, "invalid_auth_key", "bad auth key")
                if (email in accounts) throw Failure(409, "email_taken", "email taken")
                val salt = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
                val account = Account(UUID.randomUUID().toString(), email, str("auth_key"), salt)
                accounts[email] = account
                201 to issue(account, withAccount = true)
            }
            method == "POST" && path == "/auth/login" -> {
                val account = accounts[str("email")]?.takeIf { it.authKey == str("auth_key") }
                    ?: throw Failure(401, "invalid_credentials", "invalid credentials")
                200 to issue(account, withAccount = true)
            }
            method == "POST" && path == "/auth/refresh" -> {
                val old = sessions.firstOrNull { it.refresh == str("refresh_token") }
                    ?: throw Failure(401, "invalid_token", "unknown refresh token")
                sessions.remove(old)
                200 to issue(old.account, withAccount = false)
            }
            else -> authed(method, path, itemId, ex, body)
        }
    }

    private fun authed(method: String, path: String, itemId: String?, ex: HttpExchange, body: JsonObject): Pair<Int, JsonElement> {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val tokens = sessions.firstOrNull { it.access == token } ?: throw Failure(401, "unauthorized", "no session")
        if (System.currentTimeMillis() - tokens.issuedAt > accessTtlMs) throw Failure(401, "token_expired", "access token expired")
        val account = tokens.account
        val ok = buildJsonObject { put("ok", true) }
        return when {
            method == "POST" && path == "/auth/logout" -> 200 to ok.also { sessions.remove(tokens) }
            method == "GET" && path == "/auth/me" -> 200 to buildJsonObject {
                put("user_id", account.id); put("email", account.email); put("vault_salt", account.salt)
                put("created_at", account.createdAt); put("kdf", buildJsonObject { put("iterations", ITERATIONS) })
            }
            method == "DELETE" && path == "/account" -> 200 to ok.also {
                accounts.remove(account.email)
                sessions.removeAll { it.account === account }
            }
            method == "PUT" && itemId != null -> {
                val blob = body["blob"]?.jsonPrimitive?.content.orEmpty()
                if (blob.isBlank()) throw Failure(400, "invalid_blob", "blob required")
                200 to put(account, itemId, blob).let {
                    buildJsonObject { put("id", it.id); put("rev", it.rev); put("change_seq", it.seq); put("updated_at", it.at) }
                }
            }
            method == "DELETE" && itemId != null -> 200 to ok.also { delete(account, itemId) }
            method == "GET" && path == "/vault/items" -> {
                val since = ex.requestURI.query.orEmpty().removePrefix("since=").toLongOrNull() ?: 0L
                200 to changes(account, since)
            }
            method == "POST" && path == "/vault/sync" -> {
                for (pushed in body["items"]?.jsonArray.orEmpty()) {
                    val item = pushed.jsonObject
                    val id = item["id"]?.jsonPrimitive?.content ?: continue
                    if (item["deleted"]?.jsonPrimitive?.booleanOrNull == true) delete(account, id)
                    else item["blob"]?.jsonPrimitive?.content?.let { put(account, id, it) }
                }
                200 to changes(account, body["since"]?.jsonPrimitive?.longOrNull ?: 0L)
            }
            else -> throw Failure(404, "not_found", "no route")
        }
    }

    private fun issue(account: Account, withAccount: Boolean): JsonObject {
        val tokens = Tokens(account, newToken(), newToken())
        sessions.add(tokens)
        return buildJsonObject {
            put("access_token", tokens.access)
            put("refresh_token", tokens.refresh)
            if (withAccount) {
                put("user_id", account.id)
                put("vault_salt", account.salt)
                put("kdf", buildJsonObject { put("iterations", ITERATIONS) })
            }
        }
    }

    private fun put(account: Account, id: String, blob: String): Item {
        val item = account.items.getOrPut(id) { Item(id, blob, 0, false, 0, "") }
        item.blob = blob
        item.deleted = false
        return touch(account, item)
    }

    private fun delete(account: Account, id: String) {
        val item = account.items[id]?.takeUnless { it.deleted } ?: throw Failure(404, "not_found", "no item $id")
        item.blob = ""
        item.deleted = true
        touch(account, item)
    }

    private fun touch(account: Account, item: Item) = item.apply {
        rev += 1
        seq = ++account.seq
        at = Instant.now().toString()
    }

    private fun changes(account: Account, since: Long) = buildJsonObject {
        put("cursor", account.seq)
        put("items", buildJsonArray {
            account.items.values.filter { it.seq > since }.sortedBy { it.seq }.forEach {
                add(buildJsonObject {
                    put("id", it.id); put("blob", it.blob); put("rev", it.rev); put("deleted", it.deleted)
                    put("change_seq", it.seq); put("updated_at", it.at)
                })
            }
        })
    }

    private fun newToken() = UUID.randomUUID().toString() + UUID.randomUUID().toString()

    companion object {
        private const val ITERATIONS = 600000
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** Runs the server alone: `SyncServer [port]` (8080 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SyncServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
            println("Passlast sync stand-in at ${server.baseUrl}")
        }
    }
}
