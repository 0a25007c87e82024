package ru.jalladex.passlast.data.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Non-secret app settings: server URL, auto-lock delay, last-used email. */
class Prefs(context: Context) {

    private val sp: SharedPreferences =
        context.getSharedPreferences("passlast_settings", Context.MODE_PRIVATE)

    /**
     * An unset value is never stored, so the default is recomputed for the device on each read.
     */
    var baseUrl: String
        get() = sp.getString(KEY_BASE_URL, null) ?: defaultBaseUrl()
        set(value) = sp.edit().putString(KEY_BASE_URL, normalizeBaseUrl(value)).apply()

    /**
     * Clamped to 0..240 on both read and write; defaults to 5 when unset.
     */
    var autoLockMinutes: Int
        get() = sp.getInt(KEY_AUTO_LOCK, 5).coerceIn(0, 240)
        set(value) = sp.edit().putInt(KEY_AUTO_LOCK, value.coerceIn(0, 240)).apply()

    var lastEmail: String
        get() = sp.getString(KEY_LAST_EMAIL, "") ?: ""
        set(value) = sp.edit().putString(KEY_LAST_EMAIL, value).apply()

    companion object {
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_AUTO_LOCK = "auto_lock_minutes"
        private const val KEY_LAST_EMAIL = "last_email"

        // Public HTTPS site — used by real phones by default.
        const val PUBLIC_BASE_URL = "https://sync.example/api/v1"
        // Raw Raspberry Pi LAN address.
        const val PI_BASE_URL = "http://192.168.0.37:8080/api/v1"
        // Android emulator host loopback alias to the host machine.
        const val EMULATOR_BASE_URL = "http://10.0.2.2:8080/api/v1"

        /** Emulator → host loopback alias; a real phone → the public HTTPS site. */
        fun defaultBaseUrl(): String =
            if (isEmulator()) EMULATOR_BASE_URL else PUBLIC_BASE_URL

        // Matches build strings typical of emulator images; any single match counts as an
        // emulator.
        private fun isEmulator(): Boolean =
            Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.PRODUCT.contains("sdk")

        /** Trims whitespace/trailing slash and appends the API path if missing. */
        fun normalizeBaseUrl(raw: String): String {
            var url = raw.trim().trimEnd('/')
            if (url.isEmpty()) return defaultBaseUrl()
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
            if (!url.endsWith("/api/v1")) url += "/api/v1"
            return url
        }
    }
}
