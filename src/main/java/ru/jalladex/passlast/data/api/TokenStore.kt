package ru.jalladex.passlast.data.api

/**
 * In-memory holder of the access + refresh tokens for the sync API. Thread-safe
 * (volatile).
 */
class TokenStore {

    @Volatile
    var accessToken: String? = null
        private set

    @Volatile
    var refreshToken: String? = null
        private set

    /** Stores both tokens. Blank/null values are normalized to null (treated as absent). */
    fun set(access: String?, refresh: String?) {
        // Blank strings become null, so callers need only a null check. For example, set("", "r")
        // leaves accessToken null.
        accessToken = access?.takeIf { it.isNotBlank() }
        refreshToken = refresh?.takeIf { it.isNotBlank() }
    }

    /** Drops both tokens. */
    fun clear() {
        accessToken = null
        refreshToken = null
    }
}
