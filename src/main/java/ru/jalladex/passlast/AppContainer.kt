package ru.jalladex.passlast

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalladex.passlast.data.Session
import ru.jalladex.passlast.data.VaultRepository
import ru.jalladex.passlast.data.api.PasslastApi
import ru.jalladex.passlast.data.api.TokenStore
import ru.jalladex.passlast.data.storage.LocalVault
import ru.jalladex.passlast.data.storage.Prefs

/** The app's parts, one set per application; [session] is null while the vault is locked. */
class AppContainer private constructor(private val app: Context) {
    val prefs = Prefs(app)
    val tokenStore = TokenStore()
    val api = PasslastApi(tokenStore) { prefs.baseUrl }
    val repository = VaultRepository(api, LocalVault(File(app.filesDir, "vault.json")))
    val session = MutableStateFlow<Session?>(null)

    fun lock() {
        session.value = null
    }

    companion object {
        @Volatile
        private var instance: AppContainer? = null

        fun get(context: Context): AppContainer = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.app === app } ?: AppContainer(app).also { instance = it }
        }

        /** The container if the app has created it, else null. */
        fun peek(): AppContainer? = instance
    }
}
