/*
 * Holds the vault screen's UI state in one StateFlow and drives it from the session, the
 * repository and user actions. While a session exists, items are first loaded from local storage
 * and then synced. Each save, delete or sync reloads the full item list afterwards and drops the
 * result if the session changed in the meantime. Every lock (manual, logout, auth error,
 * inactivity, or time in background) goes through lockInternal, which wipes the session and clears
 * items, editor and settings. User actions call touch(), so the 15-second idle check measures time
 * since the last interaction.
 */
package ru.jalladex.passlast.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.jalladex.passlast.AppContainer
import ru.jalladex.passlast.data.Session
import ru.jalladex.passlast.data.api.ApiException
import ru.jalladex.passlast.data.models.VaultItem
import ru.jalladex.passlast.data.models.VaultItemData
import ru.jalladex.passlast.data.storage.Prefs

/**
 * Keeps the AppContainer and reads prefs through it on each call, so maybeAutoLock and
 * onAppForeground always see the current autoLockMinutes.
 */
class VaultViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * loading is true only while a sync runs with an empty list, and syncing is the flag refresh
     * checks to refuse a second concurrent sync. lastSyncAt changes only after a successful sync.
     */
    data class State(
        val items: List<VaultItem> = emptyList(),
        val query: String = "",
        val loading: Boolean = false,
        val syncing: Boolean = false,
        val saving: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val editor: Editor? = null,
        val settingsOpen: Boolean = false,
        val baseUrl: String = "",
        val autoLockMinutes: Int = 5,
        val lastSyncAt: Long? = null,
    )

    /**
     * id is null for a new entry, which is why deleteEditing returns early for it. A broken entry
     * can be opened and deleted, but saveEditor refuses it. saving blocks a second save or delete
     * until the current one ends.
     */
    data class Editor(
        val id: String?,
        val data: VaultItemData,
        val isNew: Boolean,
        val broken: Boolean = false,
        val saving: Boolean = false,
    )

    /**
     * Settings fields start from the stored prefs, so they are filled before openSettings runs.
     */
    private val _state = MutableStateFlow(
        State(
            baseUrl = container.prefs.baseUrl,
            autoLockMinutes = container.prefs.autoLockMinutes,
        ),
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Reset by touch(); maybeAutoLock measures idle time from this value.
     */
    private var lastActivityAt = System.currentTimeMillis()
    /**
     * Set when the app goes to background and consumed once by onAppForeground.
     */
    private var backgroundedAt: Long? = null

    init {
        // Reacts to the session being unlocked or locked.
        viewModelScope.launch {
            // For each session value, the local list appears first and a background sync then
            // replaces it. A null value clears items and closes the editor, but leaves the query
            // and settings fields as they were.
            container.session.collect { session ->
                if (session != null) {
                    loadLocal(session)
                    refresh(userInitiated = false)
                } else {
                    _state.update {
                        it.copy(
                            items = emptyList(),
                            editor = null,
                            loading = false,
                            syncing = false,
                            saving = false,
                        )
                    }
                }
            }
        }
        // Periodic inactivity check for auto-lock.
        viewModelScope.launch {
            while (isActive) {
                // With the default 5 minutes the limit is 300_000 ms. Since the check runs every
                // 15 seconds, the lock can come up to 15 seconds after the limit passes.
                delay(15_000)
                maybeAutoLock("бездействие")
            }
        }
    }

    fun touch() {
        lastActivityAt = System.currentTimeMillis()
    }

    fun onAppForeground() {
        val bg = backgroundedAt
        backgroundedAt = null
        val timeout = container.prefs.autoLockMinutes
        val idleMs = if (bg != null) System.currentTimeMillis() - bg else 0L
        // Only the time spent in background counts here. Example: with timeout 5, returning after
        // 6 minutes gives 360_000 ms against 300_000, so the vault locks. A timeout of 0 or less
        // never locks here.
        if (timeout > 0 && bg != null && idleMs >= timeout * 60_000L && container.session.value != null) {
            lockInternal("Приложение заблокировано ($timeout мин в фоне)")
            return
        }
        // Restarting the idle clock stops the periodic check from counting the time spent away.
        touch()
    }

    fun onAppBackground() {
        backgroundedAt = System.currentTimeMillis()
    }

    private fun maybeAutoLock(reason: String) {
        val timeout = container.prefs.autoLockMinutes
        // A zero or negative timeout turns inactivity locking off.
        if (timeout <= 0) return
        if (container.session.value == null) return
        val idleMs = System.currentTimeMillis() - lastActivityAt
        // The Long literal makes the product use Long arithmetic.
        if (idleMs >= timeout * 60_000L) {
            lockInternal("Заблокировано по $reason")
        }
    }

    private suspend fun loadLocal(session: Session) {
        // Loading with the key runs on Dispatchers.Default, and loading is cleared at once because
        // the local list is already usable.
        val local = withContext(Dispatchers.Default) {
            container.repository.loadItems(session.email, session.encKey)
        }
        _state.update { it.copy(items = local, loading = false) }
    }

    fun refresh(userInitiated: Boolean = false) {
        val session = container.session.value ?: return
        // While a sync is running this call does nothing, including the call from saveSettings.
        if (_state.value.syncing) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loading = _state.value.items.isEmpty(),
                    syncing = true,
                )
            }
            try {
                // changes is only the count the repository returns; the displayed list is reloaded
                // afterwards, not taken from the sync result.
                val changes = container.repository.sync(session.email)
                val items = withContext(Dispatchers.Default) {
                    container.repository.loadItems(session.email, session.encKey)
                }
                // A lock during the sync ended this session, so its items stay out of the state.
                if (container.session.value !== session) return@launch
                touch()
                _state.update {
                    it.copy(
                        loading = false,
                        syncing = false,
                        error = null,
                        items = items,
                        lastSyncAt = System.currentTimeMillis(),
                        message = if (userInitiated) {
                            // Example: 3 changes gives a message containing 3, and 0 gives the
                            // no-changes text. Background syncs keep whatever message was already
                            // shown.
                            if (changes > 0) "Синхронизировано, изменений: $changes" else "Изменений нет"
                        } else {
                            it.message
                        },
                    )
                }
            } catch (e: ApiException) {
                // An auth failure ends the session instead of showing an error, and lockInternal
                // also resets loading and syncing.
                if (e.isAuthError) lockInternal("Сессия истекла. Войдите снова")
                else _state.update { it.copy(loading = false, syncing = false, error = e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        syncing = false,
                        error = "Не удалось синхронизировать: ${e.message ?: "неизвестная ошибка"}",
                    )
                }
            }
        }
    }

    fun onQueryChange(value: String) {
        touch()
        _state.update { it.copy(query = value) }
    }

    fun openNew() {
        touch()
        // A fresh editor gets empty VaultItemData and isNew true, which selects the creation
        // message after saving.
        _state.update { it.copy(error = null, editor = Editor(null, VaultItemData(), true)) }
    }

    fun openItem(item: VaultItem) {
        touch()
        _state.update {
            it.copy(error = null, editor = Editor(item.id, item.data, false, broken = item.broken))
        }
    }

    fun closeEditor() = _state.update { it.copy(error = null, editor = null) }

    fun updateEditor(data: VaultItemData) {
        touch()
        // With no editor open, the state is returned unchanged.
        _state.update { s -> s.editor?.let { s.copy(error = null, editor = it.copy(data = data)) } ?: s }
    }

    fun saveEditor() {
        val editor = _state.value.editor ?: return
        val session = container.session.value ?: return
        if (editor.saving) return
        if (editor.broken) {
            _state.update {
                it.copy(error = "Повреждённую запись нельзя сохранить, её можно только удалить")
            }
            return
        }
        // Only these four fields are trimmed; any other fields are kept as entered.
        val cleaned = editor.data.copy(
            name = editor.data.name.trim(),
            url = editor.data.url.trim(),
            username = editor.data.username.trim(),
            totp = editor.data.totp.trim(),
        )
        // Example: with name and url blank after trimming and username "bob", the save goes ahead.
        // If all three are blank, it stops here before the repository is called.
        if (cleaned.name.isBlank() && cleaned.username.isBlank() && cleaned.url.isBlank()) {
            _state.update { it.copy(error = "Заполните хотя бы название, сайт или логин") }
            return
        }
        viewModelScope.launch {
            // The editor is replaced by the snapshot taken on entry, now marked as saving.
            _state.update { it.copy(error = null, editor = editor.copy(saving = true)) }
            try {
                container.repository.saveItem(session.email, session.encKey, editor.id, cleaned)
                val items = withContext(Dispatchers.Default) {
                    container.repository.loadItems(session.email, session.encKey)
                }
                // A lock during the save ended this session, so its items stay out of the state.
                if (container.session.value !== session) return@launch
                touch()
                _state.update {
                    it.copy(
                        items = items,
                        error = null,
                        editor = null,
                        message = if (editor.isNew) "Запись создана" else "Запись сохранена",
                    )
                }
            } catch (e: ApiException) {
                if (e.isAuthError) lockInternal("Сессия истекла. Войдите снова")
                else _state.update {
                    // The editor stays open with its data, so the user can retry.
                    it.copy(error = e.message, editor = it.editor?.copy(saving = false))
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = "Не удалось сохранить: ${e.message ?: "неизвестная ошибка"}",
                        editor = it.editor?.copy(saving = false),
                    )
                }
            }
        }
    }

    fun deleteEditing() {
        val editor = _state.value.editor ?: return
        val session = container.session.value ?: return
        // A new entry has no id yet, so there is nothing to delete. Broken entries are not checked
        // here, which is how they get removed.
        val id = editor.id ?: return
        if (editor.saving) return
        viewModelScope.launch {
            _state.update { it.copy(error = null, editor = editor.copy(saving = true)) }
            try {
                container.repository.deleteItem(session.email, id)
                val items = withContext(Dispatchers.Default) {
                    container.repository.loadItems(session.email, session.encKey)
                }
                // As in saveEditor, the results are discarded if the session was replaced during
                // the delete.
                if (container.session.value !== session) return@launch
                _state.update { it.copy(items = items, editor = null, message = "Запись удалена", error = null) }
            } catch (e: ApiException) {
                if (e.isAuthError) lockInternal("Сессия истекла. Войдите снова")
                else _state.update {
                    it.copy(error = e.message, editor = it.editor?.copy(saving = false))
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = "Не удалось удалить: ${e.message ?: "неизвестная ошибка"}",
                        editor = it.editor?.copy(saving = false),
                    )
                }
            }
        }
    }

    fun openSettings() {
        touch()
        // Prefs are read again, so the dialog opens with the stored values.
        _state.update {
            it.copy(
                settingsOpen = true,
                baseUrl = container.prefs.baseUrl,
                autoLockMinutes = container.prefs.autoLockMinutes,
            )
        }
    }

    fun closeSettings() = _state.update { it.copy(settingsOpen = false) }

    fun saveSettings(baseUrl: String, autoLockMinutes: Int) {
        container.prefs.apply {
            this.baseUrl = baseUrl
            this.autoLockMinutes = autoLockMinutes
        }
        // Values are read back from prefs rather than taken from the arguments, so the state
        // matches what prefs holds.
        _state.update {
            it.copy(
                settingsOpen = false,
                message = "Настройки сохранены",
                baseUrl = container.prefs.baseUrl,
                autoLockMinutes = container.prefs.autoLockMinutes,
            )
        }
        // Starts a background sync at once. It does nothing if a sync is already running or no
        // session exists.
        refresh(userInitiated = false)
    }

    fun normalizeUrlForUi(raw: String): String = Prefs.normalizeBaseUrl(raw)

    fun lock() = lockInternal("Хранилище заблокировано")

    fun logout() {
        viewModelScope.launch {
            // A failed server logout is ignored, so the local cache is still cleared and the vault
            // still locked.
            runCatching { container.api.logout() }
            container.repository.clearCache()
            lockInternal("Вы вышли из аккаунта")
        }
    }

    private fun lockInternal(msg: String) {
        // The session is taken from container.session and wiped before container.lock() runs.
        // runCatching keeps a failing wipe from stopping the lock.
        runCatching { container.session.value?.wipe() }
        container.lock()
        // Query, baseUrl and autoLockMinutes are kept, and the message carries the lock reason to
        // the screen.
        _state.update {
            it.copy(
                items = emptyList(),
                loading = false,
                syncing = false,
                saving = false,
                editor = null,
                settingsOpen = false,
                error = null,
                message = msg,
            )
        }
    }

    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    fun clearError() = _state.update { it.copy(error = null) }

    companion object {
        /**
         * modelClass is not checked: the factory always builds a VaultViewModel, so it must only
         * be requested for this type.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = VaultViewModel(container) as T
        }
    }
}
