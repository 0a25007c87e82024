/*
 * Wraps the account and vault HTTP endpoints behind suspend methods that take and return the data
 * models, serializing them to and from JSON. Authenticated calls go through authed, which attaches
 * the stored access token and, on a 401, refreshes the session once through refreshSession and
 * retries. The refresh step is serialized by refreshMutex and updates tokenStore, so the store is
 * shared state among all concurrent calls. Every request ends in execute, which runs OkHttp on the
 * IO dispatcher and either returns the raw body or throws an ApiException built by parseError.
 */
package ru.jalladex.passlast.data.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.jalladex.passlast.data.models.ApiErrorBody
import ru.jalladex.passlast.data.models.AuthResponse
import ru.jalladex.passlast.data.models.LoginRequest
import ru.jalladex.passlast.data.models.MeResponse
import ru.jalladex.passlast.data.models.PutRequest
import ru.jalladex.passlast.data.models.PutResponse
import ru.jalladex.passlast.data.models.RefreshRequest
import ru.jalladex.passlast.data.models.RefreshResponse
import ru.jalladex.passlast.data.models.RegisterRequest
import ru.jalladex.passlast.data.models.SyncItem
import ru.jalladex.passlast.data.models.SyncRequest
import ru.jalladex.passlast.data.models.SyncResponse

class PasslastApi(
    private val tokenStore: TokenStore,
    private val baseUrlProvider: () -> String,
) {
    /**
     * Unknown response fields are ignored, default-valued fields are still sent, and null fields
     * are left out of request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * callTimeout bounds the whole call, including connect, write and read, at 180 seconds, even
     * though the separate phase limits could add up to more.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Held only while refreshing, so concurrent 401s produce at most one refresh call at a time.
     */
    private val refreshMutex = Mutex()

    suspend fun register(email: String, authKey: String): AuthResponse =
        decode(execute("POST", "/auth/register", json.encodeToString(RegisterRequest(email, authKey)), authToken = null))

    suspend fun login(email: String, authKey: String): AuthResponse =
        decode(execute("POST", "/auth/login", json.encodeToString(LoginRequest(email, authKey)), authToken = null))

    suspend fun logout() {
        try {
            // The empty string is sent as a zero-length JSON body, and the identity decoder
            // discards the response text.
            authed("POST", "/auth/logout", body = "") { it }
        } finally {
            // Runs even when the request throws, so local tokens are dropped whether or not the
            // server call succeeded.
            tokenStore.clear()
        }
    }

    suspend fun me(): MeResponse =
        authed("GET", "/auth/me", body = null) { json.decodeFromString<MeResponse>(it) }

    /** Account deletion (DELETE /account, authenticated). */
    suspend fun deleteAccount() {
        authed("DELETE", "/account", body = null) { it }
    }

    /**
     * Sends no token and returns the raw response text without decoding it.
     */
    suspend fun health(): String =
        execute("GET", "/health", body = null, authToken = null)

    suspend fun items(since: Long): SyncResponse =
        authed("GET", "/vault/items?since=$since", body = null) { json.decodeFromString<SyncResponse>(it) }

    suspend fun sync(since: Long, items: List<SyncItem>): SyncResponse =
        authed("POST", "/vault/sync", json.encodeToString(SyncRequest(since, items))) {
            json.decodeFromString<SyncResponse>(it)
        }

    /** Non-batched write for one record. */
    suspend fun putItem(id: String, blob: String): PutResponse =
        authed("PUT", "/vault/items/$id", json.encodeToString(PutRequest(blob))) {
            json.decodeFromString<PutResponse>(it)
        }

    suspend fun deleteItem(id: String) {
        authed("DELETE", "/vault/items/$id", body = null) { it }
    }

    /**
     * The type parameter is reified so that the target type can be inferred from the caller's
     * declared return type.
     */
    private inline fun <reified T> decode(raw: String): T = json.decodeFromString(raw)

    private suspend fun <T> authed(
        method: String,
        path: String,
        body: String?,
        decode: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        // With no access token at all, no request is made and the session counts as expired.
        val token = tokenStore.accessToken ?: throw ApiException.sessionExpired()
        val raw = try {
            execute(method, path, body, token)
        } catch (err: ApiException) {
            // Only a 401 triggers a refresh; if the retry also fails, its exception propagates
            // without a second refresh.
            if (err.httpStatus != 401) throw err
            // Access expired: refresh once, then retry with the new token (single-flight).
            val fresh = refreshSession(token)
            execute(method, path, body, fresh)
        }
        decode(raw)
    }

    /**
     * Rotates the refresh token. Single-flight: if another coroutine already refreshed
     * (token changed since failedAccess), reuse it.
     * Any failure of the refresh call clears the tokens and ends the session (401).
     */
    private suspend fun refreshSession(failedAccess: String): String = refreshMutex.withLock {
        val current = tokenStore.accessToken
        // Example: two calls both fail with token A, and the first refreshes to token B. The
        // second then sees B, which differs from A, and reuses B without calling the server.
        if (current != null && current != failedAccess) return@withLock current
        val refresh = tokenStore.refreshToken ?: throw ApiException.sessionExpired()

        val resp = try {
            json.decodeFromString<RefreshResponse>(
                execute("POST", "/auth/refresh", json.encodeToString(RefreshRequest(refresh)), authToken = null),
            )
        } catch (err: CancellationException) {
            // A cancelled caller is no failed refresh: the tokens stay and the cancellation goes on.
            throw err
        } catch (err: Exception) {
            // Network errors, HTTP errors and decode errors from the refresh call all end the
            // session here.
            tokenStore.clear()
            throw ApiException.sessionExpired()
        }

        // A blank access token cannot be used for a retry, so it is treated like a failed refresh.
        if (resp.accessToken.isBlank()) {
            tokenStore.clear()
            throw ApiException.sessionExpired()
        }
        // Blank refresh_token in the response -> keep the current one.
        tokenStore.set(resp.accessToken, resp.refreshToken.ifBlank { refresh })
        resp.accessToken
    }

    private suspend fun execute(method: String, path: String, body: String?, authToken: String?): String =
        withContext(Dispatchers.IO) {
            val baseUrl = baseUrlProvider().trimEnd('/')
            val url = "$baseUrl$path".toHttpUrlOrNull()
                ?: throw ApiException(0, "bad_url", "Некорректный адрес API: $baseUrl")

            val requestBody = when {
                body != null -> body.toRequestBody(mediaType)
                // For these methods OkHttp needs a body, so an empty one is supplied when the
                // caller passed null.
                method == "POST" || method == "PUT" || method == "PATCH" -> ByteArray(0).toRequestBody(mediaType)
                else -> null
            }

            val builder = Request.Builder()
                .url(url)
                .method(method, requestBody)
                .header("Accept", "application/json")

            if (authToken != null) {
                builder.header("Authorization", "Bearer $authToken")
            }

            val response = try {
                client.newCall(builder.build()).execute()
            } catch (err: IOException) {
                throw ApiException.network(err)
            } catch (err: IllegalStateException) {
                // Invalid request parameters are reported as a status-0 ApiException rather than
                // escaping as a raw exception.
                throw ApiException(0, "bad_request", "Не удалось отправить запрос: ${err.message}")
            }

            // use closes the response whether the body is returned or an error is thrown.
            response.use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw parseError(resp.code, raw)
                raw
            }
        }

    private fun parseError(status: Int, rawBody: String): ApiException {
        // A non-JSON or differently shaped body yields null instead of throwing.
        val payload = runCatching { json.decodeFromString<ApiErrorBody>(rawBody).error }.getOrNull()
        if (payload != null && (payload.code.isNotBlank() || payload.message.isNotBlank())) {
            return ApiException.fromServer(status, payload.code, payload.message)
        }
        // No usable error detail in the body — status-only fallback.
        return ApiException.fromServer(status, "", "")
    }
}
