/*
 * Runs MainActivity through Compose UI actions under Robolectric, against a SyncServer that the
 * order-0 rule starts on a free local port and writes into Prefs before the order-1 rule launches
 * the activity. The helpers find fields by their label, click nodes by their visible text, and
 * wait up to 30 s for text to appear. A second PasslastApi and VaultRepository, built from the
 * app's own access token and session key, play another client: they put items on the same server
 * for the app to pull with "Синхр.". Each test then checks the UI text and the state held in
 * AppContainer: session, tokens, repository cache and prefs.
 */
package ru.jalladex.passlast

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalladex.passlast.data.VaultRepository
import ru.jalladex.passlast.data.api.ApiException
import ru.jalladex.passlast.data.api.PasslastApi
import ru.jalladex.passlast.data.api.TokenStore
import ru.jalladex.passlast.data.models.VaultItemData
import ru.jalladex.passlast.data.storage.LocalVault
import ru.jalladex.passlast.data.storage.Prefs
import ru.jalladex.passlast.stubs.SyncServer
import ru.jalladex.passlast.ui.VaultViewModel

/** The jobs as a user does them: MainActivity against the stand-in sync server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Set in serverRule.before, so each test gets a fresh server with no accounts, sessions or
     * items.
     */
    private lateinit var server: SyncServer
    private val email = "user@example.com"
    private val password = "correct horse"

    /**
     * Order 0 runs before the compose rule, so the activity launched by that rule already finds
     * this server's address in Prefs.
     */
    @get:Rule(order = 0)
    val serverRule = object : ExternalResource() {
        override fun before() {
            server = SyncServer().start()
            Prefs(ApplicationProvider.getApplicationContext()).baseUrl = server.baseUrl
        }

        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The `!!` fails the test at once if peek returns null, so use this only after the activity is
     * up.
     */
    private val container get() = AppContainer.peek()!!
    /**
     * Looks up the VaultViewModel in the activity's ViewModelStore, creating one there if none is
     * stored.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[VaultViewModel::class.java]
    private fun hostPort(server: SyncServer) = server.baseUrl.removePrefix("http://").removeSuffix("/api/v1")

    /**
     * Matches the node that accepts text input and carries the label among its texts, so a field
     * is still found by its label after text has been typed into it.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * onNodeWithText expects exactly one match, so the click fails if the same text is shown on
     * two nodes at that moment.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Polls until some node contains the text as a substring, and throws a timeout after 30 000 ms
     * of waiting.
     */
    private fun waitText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * "Хранилище пусто" appears only once the account exists and the empty vault is open, so later
     * steps start from a signed-in session.
     */
    private fun register() {
        click("Нет аккаунта? Зарегистрироваться")
        field("Email").performTextInput(email)
        field("Мастер-пароль").performTextInput(password)
        click("Создать аккаунт")
        waitText("Хранилище пусто")
    }

    /**
     * Types only the password, so it relies on the email field still holding the email from the
     * earlier session; "Замок" appears only on the unlocked vault.
     */
    private fun login(password: String = this.password) {
        click("Уже есть аккаунт? Войти")
        field("Мастер-пароль").performTextInput(password)
        click("Войти")
        waitText("Замок")
    }

    /** Another client of the same account, with the app's access token. */
    private fun otherApi() = PasslastApi(TokenStore().apply { set(container.tokenStore.accessToken, null) }) { server.baseUrl }

    /**
     * Encrypts with the app session's email and encKey so the app can decrypt the items, and keeps
     * a separate cache in a temp file so the app's own LocalVault is left untouched.
     */
    private fun addOnServer(vararg items: VaultItemData) = runBlocking {
        val session = container.session.value!!
        val other = VaultRepository(otherApi(), LocalVault(File.createTempFile("other", ".json")))
        items.forEach { other.saveItem(session.email, session.encKey, null, it) }
    }

    private fun addAndSync(name: String) {
        addOnServer(VaultItemData(name = name))
        click("Синхр.")
        waitText(name)
    }

    @Test
    fun registerOpensTheEmptyVault() {
        register()
        assertEquals(email, container.session.value!!.email)
    }

    @Test
    fun signInMistakesShowTheirText() {
        click("Войти")
        waitText("Введите email")
        field("Email").performTextInput("user@example")
        click("Войти")
        waitText("Некорректный email")
        // Registers the same email straight on the server with a 44-character auth key, so the
        // app's later registration gets 409 email_taken.
        runBlocking { PasslastApi(TokenStore()) { server.baseUrl }.register(email, "k".repeat(44)) }
        field("Email").performTextReplacement(" User@Example.com ")
        click("Нет аккаунта? Зарегистрироваться")
        // "short" has 5 characters, under the 8-character minimum, so the app rejects it before
        // any request is made.
        field("Мастер-пароль").performTextInput("short")
        click("Создать аккаунт")
        waitText("Мастер-пароль должен быть не короче 8 символов")
        // Appends to the typed text, giving "short but longer" (16 characters), which passes the
        // length check and reaches the server.
        field("Мастер-пароль").performTextInput(" but longer")
        click("Создать аккаунт")
        waitText("Этот email уже зарегистрирован")
    }

    @Test
    fun lockWipesTheKeyAndLoginShowsSavedItems() {
        register()
        addAndSync("Почта")
        // Keeps a reference to the same array, so the all-zero check after the lock shows that the
        // lock overwrote the key in place and did not just drop the reference.
        val key = container.session.value!!.encKey
        click("Замок")
        waitText("Хранилище заблокировано")
        assertTrue(key.all { it == 0.toByte() })
        click("Уже есть аккаунт? Войти")
        field("Мастер-пароль").performTextInput("wrong password")
        click("Войти")
        waitText("Неверный email или мастер-пароль")
        field("Мастер-пароль").performTextReplacement(password)
        click("Войти")
        waitText("Почта")
    }

    @Test
    fun lockDuringSyncOrSaveKeepsTheItemsOut() {
        register()
        click("Синхр.")
        // This first sync with nothing on the server sets the cursor, so the next sync fetches
        // only later changes.
        waitText("Изменений нет")
        addOnServer(VaultItemData(name = "Почта"))
        // The server answers only after the lock.
        synchronized(server) {
            click("Синхр.")
            click("Замок")
        }
        // Drains the main looper 50 times with 20 ms sleeps, about one second, so the held-back
        // reply and the coroutines waiting on it can finish.
        fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        settle()
        // The synced item still reaches the cache, but the cleared items list shows that a locked
        // vault does not load it into the UI.
        assertEquals(1, container.repository.cachedCount(email))
        assertTrue(viewModel.state.value.items.isEmpty())
        login()
        click("Добавить")
        field("Название").performTextInput("Банк")
        synchronized(server) {
            click("Сохранить")
            // Locks through the view model while the save request is still blocked by the held
            // monitor.
            viewModel.lock()
        }
        settle()
        // Two cached items: "Почта" from the earlier sync and "Банк" from the save that finished
        // after the lock.
        assertEquals(2, container.repository.cachedCount(email))
        assertTrue(viewModel.state.value.items.isEmpty())
        waitText("Хранилище заблокировано")
    }

    @Test
    fun serverAddressFromTheDialogIsNormalizedAndUsed() {
        val other = SyncServer().start()
        try {
            // Stops the first server, so the app can only succeed by using the newly typed
            // address.
            server.stop()
            click("Изменить сервер")
            // The surrounding spaces and the trailing slash must be stripped, and the scheme and
            // "/api/v1" added, for the text to equal other.baseUrl.
            field("Адрес API").performTextReplacement(" ${hostPort(other)}/ ")
            click("Сохранить")
            waitText("Сервер: ${other.baseUrl}")
            assertEquals(other.baseUrl, container.prefs.baseUrl)
            register()
        } finally {
            other.stop()
        }
    }

    @Test
    fun listIsSortedSearchableAndMarksBrokenRecords() {
        register()
        addOnServer(
            VaultItemData(name = "Почта", username = "me@mail"),
            VaultItemData(name = "банк", url = "bank.example"),
            VaultItemData(name = "Архив"),
        )
        // "garbage" is not a valid blob, so the app lists this record under its decrypt-failure
        // title.
        runBlocking { otherApi().putItem("broken-1", "garbage") }
        click("Синхр.")
        waitText("Почта")
        // Row tops must follow this order: case-insensitive by name, with "банк" between "Архив"
        // and "Почта", and the broken row placed by its placeholder title "Не удалось
        // расшифровать".
        val tops = listOf("Архив", "банк", "Не удалось расшифровать", "Почта")
            .map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("Повреждённая запись").assertExists()
        // The name "банк" is Cyrillic, so "BANK" can only match the url "bank.example", ignoring
        // case.
        field("Поиск").performTextInput("BANK")
        rule.onNodeWithText("банк").assertExists()
        rule.onNodeWithText("Почта").assertDoesNotExist()
        field("Поиск").performTextReplacement("zzz")
        waitText("Ничего не найдено")
    }

    @Test
    fun manualSyncBringsOtherClientsChanges() {
        register()
        click("Синхр.")
        // The first sync sets the cursor, so the next one reports exactly the one item added after
        // it.
        waitText("Изменений нет")
        addOnServer(VaultItemData(name = "Почта"))
        click("Синхр.")
        waitText("Синхронизировано, изменений: 1")
        rule.onNodeWithText("Почта").assertExists()
    }

    @Test
    fun offlineVaultKeepsItsItemsAndSaysSo() {
        register()
        addAndSync("Почта")
        // With the server stopped, the connection is refused; the already loaded item must stay
        // listed next to the error.
        server.stop()
        click("Синхр.")
        waitText("Нет соединения с сервером. Проверьте адрес API и сеть.")
        rule.onNodeWithText("Почта").assertExists()
    }

    @Test
    fun newItemIsEncryptedSavedAndListed() {
        register()
        click("Добавить")
        // An empty form is rejected before anything is encrypted or sent.
        click("Сохранить")
        waitText("Заполните хотя бы название, сайт или логин")
        field("Название").performTextInput("Почта")
        field("Логин").performTextInput("me@mail")
        click("Сохранить")
        waitText("Запись создана")
        rule.onNodeWithText("Почта").assertExists()
        // items(0) returns every change since cursor 0, and the one stored item is the one just
        // created.
        val blob = runBlocking { otherApi().items(0) }.items.single().blob
        // ISO_8859_1 maps each byte to one char, so any ciphertext decodes to a string without
        // loss before the plaintext login is searched for.
        assertFalse(String(Base64.getDecoder().decode(blob), Charsets.ISO_8859_1).contains("me@mail"))
    }

    @Test
    fun editIsSavedAndReadsBackAfterFreshLogin() {
        register()
        // Puts an undecryptable record next to the good one, so the test can open it and check
        // that saving it is refused.
        runBlocking { otherApi().putItem("broken-1", "garbage") }
        addAndSync("Почта")
        click("Не удалось расшифровать")
        click("Сохранить")
        waitText("Повреждённую запись нельзя сохранить")
        click("Назад")
        click("Почта")
        field("Название").performTextReplacement("Почта 2")
        click("Сохранить")
        waitText("Запись сохранена")
        click("Замок")
        // Clearing the cache before the login makes the list come from the server, so "Почта 2"
        // shows that the edit reached it.
        container.repository.clearCache()
        login()
        waitText("Почта 2")
    }

    @Test
    fun deleteRemovesItFromListCacheAndServer() {
        register()
        addAndSync("Почта")
        click("Почта")
        click("Удалить")
        waitText("Запись удалена")
        rule.onNodeWithText("Почта").assertDoesNotExist()
        assertEquals(0, container.repository.cachedCount(email))
        // The server keeps a tombstone (deleted set, blob emptied), so the deletion is seen there
        // as the single item with deleted true.
        assertTrue(runBlocking { otherApi().items(0) }.items.single().deleted)
    }

    @Test
    fun generatedPasswordFillsTheField() {
        register()
        click("Добавить")
        click("Сгенерировать")
        // Reveals the password before its length is read from the field's EditableText.
        click("Показать")
        // Expects the generator button to produce 20 characters.
        assertEquals(20, field("Пароль").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.length)
    }

    @Test
    fun copiedLoginStaysOnTheClipboardForThirtySeconds() {
        register()
        click("Добавить")
        field("Логин").performTextInput("me@mail")
        click("Копировать логин")
        waitText("Скопировано")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals("me@mail", clipboard.primaryClip!!.getItemAt(0).text)
        // Advances the Compose test clock by 31 s, one second past the thirty-second window, after
        // which the clip must hold empty text.
        rule.mainClock.advanceTimeBy(31_000)
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun settingsAreSavedClampedAndSync() {
        register()
        // The item is put on the server before saving, so its appearance afterwards shows that
        // saving the settings also syncs.
        addOnServer(VaultItemData(name = "Почта"))
        click("Настройки")
        field("Адрес API").performTextReplacement("${hostPort(server)}/")
        // 999 minutes is clamped to 240, the upper bound also checked in RulesTest.
        field("Автоблокировка, мин (0 — выкл.)").performTextReplacement("999")
        click("Сохранить")
        waitText("Настройки сохранены")
        waitText("Почта")
        assertEquals(server.baseUrl, container.prefs.baseUrl)
        assertEquals(240, container.prefs.autoLockMinutes)
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheCacheAlsoOffline() {
        register()
        addAndSync("Почта")
        // Keeps the token issued before the logout, so the test can check that the server no
        // longer accepts it.
        val token = container.tokenStore.accessToken
        click("Настройки")
        click("Выйти из аккаунта")
        waitText("Вы вышли из аккаунта")
        assertNull(container.tokenStore.refreshToken)
        assertEquals(0, container.repository.cachedCount(email))
        val old = PasslastApi(TokenStore().apply { set(token, null) }) { server.baseUrl }
        // A 401 from /auth/me with the old token shows that the logout reached the server and
        // ended that session there, and not only on the device.
        assertEquals(401, (runCatching { runBlocking { old.me() } }.exceptionOrNull() as ApiException).httpStatus)
        login()
        // The second logout runs with the server stopped and must still end the local session and
        // clear the access token.
        server.stop()
        click("Настройки")
        click("Выйти из аккаунта")
        waitText("Мастер-пароль")
        assertNull(container.tokenStore.accessToken)
    }

    @Test
    fun vaultLocksAfterIdleTimeAndAfterLongBackgroundStay() {
        register()
        // Reflection sets the private timestamp to six minutes ago. The field names must match
        // VaultViewModel's fields, or getDeclaredField throws NoSuchFieldException.
        fun setPast(field: String) = VaultViewModel::class.java.getDeclaredField(field)
            .apply { isAccessible = true }.set(viewModel, System.currentTimeMillis() - 6 * 60_000)
        setPast("lastActivityAt")
        // Runs the main looper for 16 s of its time, so posted checks due in that span can run and
        // see the idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        waitText("Заблокировано по бездействие")
        login()
        // CREATED stops the activity, as when the app goes to the background. backgroundedAt is
        // backdated while it is stopped, and RESUMED brings it back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        setPast("backgroundedAt")
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("Приложение заблокировано (5 мин в фоне)")
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndAFailedRefreshLocks() {
        register()
        val first = container.tokenStore.accessToken
        // The server reads this TTL on every request. After 1 100 ms, now − issuedAt > 1 000
        // holds, so the next call gets token_expired, and the app must refresh and retry.
        server.accessTtlMs = 1_000
        Thread.sleep(1_100)
        click("Синхр.")
        waitText("Изменений нет")
        assertNotEquals(first, container.tokenStore.accessToken)
        // Restores the normal TTL, so the next failure comes from the ended session and not from
        // expiry.
        server.accessTtlMs = 60_000
        // Logs out with the app's current access token. The server then drops that session
        // together with its refresh token, so the app's next sync fails both the call and the
        // refresh.
        runBlocking { otherApi().logout() }
        click("Синхр.")
        waitText("Сессия истекла. Войдите снова")
        assertNull(container.session.value)
    }
}
