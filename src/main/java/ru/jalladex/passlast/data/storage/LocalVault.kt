/*
 * Keeps a per-account copy of vault items in one JSON file that holds a VaultCache, and rewrites
 * the whole file on every change. load, save and clear are synchronized on the instance.
 * ensureOwner, apply, upsert and remove each start with ensureOwner, so a different email resets
 * the cache before the change is made. If the file cannot be read or decoded, an empty cache is
 * used.
 */
package ru.jalladex.passlast.data.storage

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.jalladex.passlast.data.models.RemoteItem

/**
 * A local mirror of the vault, stored as JSON: the opaque item blobs plus a sync cursor.
 */
class LocalVault(private val file: File) {

    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
     * default values such as rev 0.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = false }

    @Synchronized
    fun load(): VaultCache {
        if (!file.exists()) return VaultCache()
        return try {
            json.decodeFromString(file.readText())
        } catch (e: Throwable) {
            VaultCache()
        }
    }

    @Synchronized
    fun save(cache: VaultCache) {
        // Writes to a sibling .tmp file and renames it over the target; if the rename fails,
        // writes the target directly and deletes the temp file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(cache))
        if (!tmp.renameTo(file)) {
            file.writeText(json.encodeToString(cache))
            tmp.delete()
        }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    /** Replaces the cached state if the account changed (cursor belongs to a different account). */
    fun ensureOwner(email: String): VaultCache {
        val current = load()
        // A different email drops all items and the cursor, and saves a fresh cache that holds
        // only the email.
        return if (current.email == email) current else VaultCache(email = email).also { save(it) }
    }

    /** Merges a pull page into the cache and advances the cursor. Returns the updated cache. */
    fun apply(email: String, cursor: Long, remote: List<RemoteItem>): VaultCache {
        val current = ensureOwner(email)
        val byId = current.items.associateBy { it.id }.toMutableMap()
        for (r in remote) {
            // Deleted entries are removed; entries with a blank blob are skipped, so any existing
            // copy stays. Example: cached [a] plus page [a deleted, b with blob] gives [b].
            if (r.deleted) byId.remove(r.id) else if (r.blob.isNotBlank()) {
                byId[r.id] = CachedItem(r.id, r.blob, r.rev, r.changeSeq, r.updatedAt)
            }
        }
        // The cursor is replaced with the page's value and is not compared with the old one.
        val updated = current.copy(email = email, cursor = cursor, items = byId.values.toList())
        save(updated)
        return updated
    }

    fun upsert(email: String, item: CachedItem): VaultCache {
        val current = ensureOwner(email)
        val byId = current.items.associateBy { it.id }.toMutableMap()
        byId[item.id] = item
        val updated = current.copy(items = byId.values.toList())
        save(updated)
        return updated
    }

    fun remove(email: String, id: String): VaultCache {
        val current = ensureOwner(email)
        val updated = current.copy(items = current.items.filter { it.id != id })
        save(updated)
        return updated
    }
}
