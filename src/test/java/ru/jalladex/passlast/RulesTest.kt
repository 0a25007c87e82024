/*
 * Tests the layers beneath the screens directly, without the UI or a running server: LocalVault
 * merging remote changes into the per-email cache, VaultRepository turning cached blobs into
 * sorted items, Prefs address normalizing and auto-lock clamping, the Secrets password generator,
 * and Crypto key derivation and item encryption.
 */
package ru.jalladex.passlast

import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalladex.passlast.data.VaultRepository
import ru.jalladex.passlast.data.api.PasslastApi
import ru.jalladex.passlast.data.api.TokenStore
import ru.jalladex.passlast.data.crypto.Crypto
import ru.jalladex.passlast.data.models.RemoteItem
import ru.jalladex.passlast.data.storage.CachedItem
import ru.jalladex.passlast.data.storage.LocalVault
import ru.jalladex.passlast.data.storage.Prefs
import ru.jalladex.passlast.ui.Secrets

/** The rules beneath the jobs: cache merging, decryption placeholders, settings, passwords, crypto. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Gives each test fresh files, removed after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val email = "a@example.com"

    @Test
    fun cacheDropsTombstonesKeepsCopiesForBlankBlobsAndBelongsToOneEmail() {
        val local = LocalVault(tmp.newFile())
        local.upsert(email, CachedItem("1", "b1"))
        local.upsert(email, CachedItem("2", "b2"))
        // Applies cursor 7: the tombstone for "1" removes it, "2" with no blob keeps the cached
        // "b2", and "3" is added with "b3".
        val cache = local.apply(email, 7, listOf(RemoteItem("1", deleted = true), RemoteItem("2"), RemoteItem("3", "b3")))
        assertEquals(7L, cache.cursor)
        assertEquals(mapOf("2" to "b2", "3" to "b3"), cache.items.associate { it.id to it.blob })
        // Asking for a different owner email gives an empty cache.
        assertTrue(local.ensureOwner("b@example.com").items.isEmpty())
        // The reload shows that the cursor was reset to 0 along with the items.
        assertEquals(0L, local.load().cursor)
    }

    @Test
    fun repositoryMarksBrokenRecordsApartAndSortsByNameThenLogin() {
        val key = ByteArray(32) { 1 }
        val local = LocalVault(tmp.newFile())
        fun put(id: String, json: String) = local.upsert(email, CachedItem(id, Crypto.encryptItem(key, id, json)))
        put("1", """{"name":"b","username":"z"}""")
        put("2", """{"name":"B","username":"a"}""")
        put("3", "not json")
        local.upsert(email, CachedItem("4", "garbage"))
        // The API is given an empty address; this test reads only items built from the local
        // cache.
        val items = VaultRepository(PasslastApi(TokenStore()) { "" }, local).loadItems(email, key)
        // "B a" sorts before "b z" because names tie when case is ignored and the login breaks the
        // tie. JSON that cannot be read gets the "Не удалось прочитать" title and is not broken,
        // while ciphertext that cannot be decrypted gets "Не удалось расшифровать" and is broken.
        // The double space comes from the empty login.
        assertEquals(
            listOf("B a false", "b z false", "Не удалось прочитать  false", "Не удалось расшифровать  true"),
            items.map { "${it.data.name} ${it.data.username} ${it.broken}" },
        )
    }

    @Test
    fun prefsNormalizeTheAddressAndClampAutoLock() {
        assertEquals("http://host:8080/api/v1", Prefs.normalizeBaseUrl(" host:8080/ "))
        assertEquals("https://h.example/api/v1", Prefs.normalizeBaseUrl("https://h.example/api/v1/"))
        assertEquals(Prefs.defaultBaseUrl(), Prefs.normalizeBaseUrl("  "))
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        // Stored values are clamped to 0..240: −3 becomes 0 and 1000 becomes 240.
        prefs.autoLockMinutes = -3
        assertEquals(0, prefs.autoLockMinutes)
        prefs.autoLockMinutes = 1000
        assertEquals(240, prefs.autoLockMinutes)
    }

    @Test
    fun generatedPasswordsHaveEveryClassBoundedLengthAndNoLookAlikes() {
        val password = Secrets.generatePassword()
        assertTrue(password.any(Char::isLowerCase) && password.any(Char::isUpperCase))
        assertTrue(password.any(Char::isDigit) && password.any { !it.isLetterOrDigit() })
        // Requested lengths are clamped to 8..128: 3 gives 8 and 500 gives 128.
        assertEquals(8, Secrets.generatePassword(3).length)
        assertEquals(128, Secrets.generatePassword(500).length)
        assertTrue(Secrets.generatePassword(128).none { it in "lIO01" })
    }

    @Test
    fun cryptoRejectsWrongKeyAlteredBlobAndOtherId() {
        val master = Crypto.deriveMasterKey("correct horse", Crypto.normalizeEmail(" A@Example.com "))
        assertEquals(Crypto.deriveAuthKey(master), Crypto.deriveAuthKey(Crypto.deriveMasterKey("correct horse", email)))
        val key = Crypto.deriveEncKey(master, ByteArray(32))
        val blob = Crypto.encryptItem(key, "1", "{}")
        assertEquals("{}", Crypto.decryptItem(key, "1", blob))
        assertNull(Crypto.decryptItem(ByteArray(32), "1", blob))
        // Decryption with the same key but item id "2" fails, so the item id is bound into the
        // ciphertext and a blob cannot be moved to another id.
        assertNull(Crypto.decryptItem(key, "2", blob))
        // Changing a single byte at the end of the blob must make decryption fail and return null,
        // not give altered plaintext.
        val altered = Base64.getDecoder().decode(blob).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(Crypto.decryptItem(key, "1", Base64.getEncoder().encodeToString(altered)))
    }
}
