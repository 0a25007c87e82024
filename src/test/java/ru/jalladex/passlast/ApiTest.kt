/*
 * Tests PasslastApi's HTTP rules against a MockWebServer whose dispatcher answers by path and
 * bearer token. One further test runs the normal account flow against SyncServer. serve installs
 * the dispatcher and seeds the TokenStore with "old" and "r1", so an item call meets a 401, then
 * the refresh endpoint, then a retry. refreshes counts how many refresh requests arrived. failure
 * returns the thrown ApiException, so tests can check its message, code and HTTP status.
 */
package ru.jalladex.passlast

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.jalladex.passlast.data.api.ApiException
import ru.jalladex.passlast.data.api.PasslastApi
import ru.jalladex.passlast.data.api.TokenStore
import ru.jalladex.passlast.stubs.SyncServer

/** PasslastApi against the sync server stand-in, and its error and token rules. */
class ApiTest {
    private val web = MockWebServer()
    private val tokens = TokenStore()
    /**
     * The base URL is read through a lambda, which lets the API reach the mock server at whatever
     * port it was given.
     */
    private val api = PasslastApi(tokens) { web.url("/api/v1").toString() }
    private val refreshes = AtomicInteger()

    /**
     * Builds the error body that ApiException reads, with an empty message, so the text the user
     * sees must come from the code or the status.
     */
    private fun error(status: Int, code: String) =
        MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code","message":""}}""")

    /** Items answer 401 to the old token and [retried] to "new"; refresh answers [refresh]. */
    private fun serve(refresh: MockResponse, retried: MockResponse = MockResponse().setBody("""{"cursor":3}""")) {
        web.dispatcher = object : Dispatcher() {
            // The refresh path is checked first, so the refresh request never gets the 401 meant
            // for item calls, even while it carries the old token.
            override fun dispatch(request: RecordedRequest) = when {
                request.path == "/api/v1/auth/refresh" -> refresh.also { refreshes.incrementAndGet() }
                request.getHeader("Authorization") == "Bearer new" -> retried
                else -> error(401, "token_expired")
            }
        }
        tokens.set("old", "r1")
    }

    /**
     * If the block returns normally or throws anything other than ApiException, the cast throws
     * and the test fails.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @After
    fun stop() = web.shutdown()

    @Test
    fun otherCallsAnswerWithTheAccountsData() = runBlocking {
        val server = SyncServer().start()
        try {
            val api = PasslastApi(tokens) { server.baseUrl }
            assertTrue(api.health().contains("ok"))
            val auth = api.register("a@example.com", "k".repeat(44))
            tokens.set(auth.accessToken, auth.refreshToken)
            assertEquals(auth.userId, api.me().userId)
            assertEquals(600000, api.me().kdf?.iterations)
            api.putItem("i1", "blob1")
            api.putItem("i2", "blob2")
            // Asks for changes after cursor 1: only i2 comes back, and the returned cursor is 2.
            val page = api.items(1)
            assertEquals(listOf("i2"), page.items.map { it.id })
            assertEquals(2L, page.cursor)
            api.deleteAccount()
            // After deleteAccount, logging in with the same email and auth key fails with the
            // wrong-credentials message.
            assertEquals("Неверный email или мастер-пароль", failure { api.login("a@example.com", "k".repeat(44)) }.message)
        } finally {
            server.stop()
        }
    }

    @Test
    fun concurrentUnauthorizedCallsShareOneRefreshAndRetry() = runBlocking {
        serve(MockResponse().setBody("""{"access_token":"new","refresh_token":"r2"}"""))
        // Three calls run at once, and each first gets a 401 for the old token.
        val pages = coroutineScope { List(3) { async { api.items(0) } }.awaitAll() }
        assertEquals(listOf(3L, 3L, 3L), pages.map { it.cursor })
        // The three 401s lead to exactly one refresh, and all three retries use the new token,
        // which is why every page has cursor 3.
        assertEquals(1, refreshes.get())
        assertEquals("new" to "r2", tokens.accessToken to tokens.refreshToken)
    }

    @Test
    fun failedRefreshClearsBothTokens() {
        serve(error(401, "invalid_token"))
        assertEquals("Сессия истекла. Войдите снова", failure { api.items(0) }.message)
        // The elvis chain is null only when both tokens are null, so this one assertion checks
        // that both were cleared.
        assertNull(tokens.accessToken ?: tokens.refreshToken)
    }

    @Test
    fun secondUnauthorizedAfterTheRetryReachesTheCaller() {
        // The refresh answer has no refresh_token, so it decodes as empty. The test expects the
        // old "r1" to be kept, and expects the second 401 after the retry to reach the caller
        // without another refresh.
        serve(MockResponse().setBody("""{"access_token":"new"}"""), retried = error(401, "invalid_token"))
        assertEquals("invalid_token", failure { api.items(0) }.code)
        assertEquals(1, refreshes.get())
        assertEquals("r1", tokens.refreshToken)
    }

    @Test
    fun noTokenMeansNoRequest() {
        // With no access token the call fails with status 401 before any request leaves the
        // client.
        assertEquals(401, failure { api.me() }.httpStatus)
        assertEquals(0, web.requestCount)
    }

    @Test
    fun errorBodyThatIsNotJsonFallsBackToTheStatus() {
        // The token is set to "new" after serve, so the first item call goes straight to the 500
        // answer and the refresh answer is never used.
        serve(MockResponse(), retried = MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
        tokens.set("new", "r1")
        assertEquals("Ошибка сервера (500). Попробуйте позже", failure { api.items(0) }.message)
    }

    @Test
    fun serverCodeChoosesTheMessageBeforeTheStatus() {
        // The code wins over the status: "conflict" gives its own message even with 500. An
        // unknown code falls back to the status text for 404. For 418 the server's message is used
        // when present, and a generic text with the status number when it is blank.
        assertEquals("Конфликт версий: запись изменена на другом устройстве", ApiException.fromServer(500, "conflict", "x").message)
        assertEquals("Не найдено на сервере", ApiException.fromServer(404, "odd", "x").message)
        assertEquals("Чайник", ApiException.fromServer(418, "odd", "Чайник").message)
        assertEquals("Ошибка сервера (418)", ApiException.fromServer(418, "odd", "").message)
    }

    @Test
    fun blankTokensCountAsAbsent() {
        tokens.set(" ", "")
        assertNull(tokens.accessToken ?: tokens.refreshToken)
    }
}
