/*
 * Keeps an encrypted local vault cache in step with the server and turns cached blobs into
 * readable items. sync sends the cached cursor and applies the returned items and new cursor to
 * the cache. loadItems decrypts every cached item with the caller's key, then sorts by lowercased
 * name and then username. Writes encrypt first, call the server, then update the cache, so a
 * failed server call leaves the cache unchanged.
 */
package ru.jalladex.passlast.data

import kotlinx.serialization.json.Json
import ru.jalladex.passlast.data.api.PasslastApi
import ru.jalladex.passlast.data.crypto.Crypto
import ru.jalladex.passlast.data.models.VaultItem
import ru.jalladex.passlast.data.models.VaultItemData
import ru.jalladex.passlast.data.storage.CachedItem
import ru.jalladex.passlast.data.storage.LocalVault

/**
 * Оффлайн-репозиторий: локальный кэш + синхронизация
 * дельты по cursor с сервером. Сервер видит только шифртекст.
 */
class VaultRepository(
    private val api: PasslastApi,
    private val local: LocalVault,
) {
    /**
     * Unknown keys in stored JSON are ignored instead of failing the decode, and null fields are
     * left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** Дельта-синк: запрашиваем изменения после cursor и применяем их к кэшу. */
    suspend fun sync(email: String): Int {
        // The cursor comes from the cache, so only changes after it are requested.
        val cache = local.ensureOwner(email)
        val response = api.sync(cache.cursor, emptyList())
        local.apply(email, response.cursor, response.items)
        return response.items.size
    }

    /** Локально расшифровать все записи владельца. */
    fun loadItems(email: String, encKey: ByteArray): List<VaultItem> =
        local.ensureOwner(email).items
            .map { decrypt(it, encKey) }
            .sortedWith(compareBy({ it.data.name.lowercase() }, { it.data.username }))

    private fun decrypt(cached: CachedItem, encKey: ByteArray): VaultItem {
        val json = Crypto.decryptItem(encKey, cached.id, cached.blob)
        // A blob that fails to decrypt becomes a placeholder with the last flag set to true, so
        // one bad record doesn't stop the rest of the list.
        if (json == null) {
            // скоррапченный блоб не роняет весь список
            return VaultItem(
                cached.id,
                VaultItemData(name = "Не удалось расшифровать",
                    notes = "Повреждённая запись"),
                cached.rev, cached.changeSeq, true
            )
        }
        // Unreadable JSON also yields a placeholder, but with the flag left false.
        val data = runCatching { this.json.decodeFromString(VaultItemData.serializer(), json) }
            .getOrElse { VaultItemData(name = "Не удалось прочитать",
                notes = "Некорректный JSON записи") }
        return VaultItem(cached.id, data, cached.rev, cached.changeSeq, false)
    }

    /** Create/update: шифруем запись, отправляем на сервер, затем обновляем локальный кэш. */
    suspend fun saveItem(
        email: String,
        encKey: ByteArray,
        id: String?,
        data: VaultItemData
    ): VaultItem {
        // A null id means a new record; the same id goes to both encryptItem and putItem.
        val itemId = id ?: Crypto.newItemId()
        val blob = Crypto.encryptItem(encKey, itemId, json.encodeToString(VaultItemData.serializer(), data))
        local.ensureOwner(email)
        val resp = api.putItem(itemId, blob)
        // The cache stores the server's rev, changeSeq and updatedAt, not local values.
        local.upsert(email, CachedItem(itemId, blob, resp.rev, resp.changeSeq, resp.updatedAt))
        return VaultItem(itemId, data, resp.rev, resp.changeSeq)
    }

    /**
     * The server is called first, so the local copy is removed only if deleteItem returns without
     * throwing.
     */
    suspend fun deleteItem(email: String, id: String) {
        local.ensureOwner(email)
        api.deleteItem(id)
        local.remove(email, id)
    }

    fun cachedCount(email: String) = local.ensureOwner(email).items.size

    fun cursor(email: String) = local.ensureOwner(email).cursor

    /** Сбросить локальный кэш. */
    fun clearCache() = local.clear()
}
