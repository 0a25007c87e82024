/*
 * Runs the sign-in and registration screen. Form input lives in a single StateFlow that the edit
 * methods update, each also clearing any shown error. submit validates locally, then derives keys
 * from the master password and normalized email, calls the register or login endpoint, and on
 * success stores tokens, remembers the email and publishes a Session. Key derivation runs on
 * Dispatchers.Default, and each phase writes a progress text into stage. Every failure path resets
 * loading and stage and fills error.
 */
package ru.jalladex.passlast.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalladex.passlast.AppContainer
import ru.jalladex.passlast.data.Session
import ru.jalladex.passlast.data.api.ApiException
import ru.jalladex.passlast.data.crypto.Crypto

class AuthViewModel(private val container: AppContainer) : ViewModel() {

    data class State(
        val email: String = "",
        val password: String = "",
        val register: Boolean = false,
        val loading: Boolean = false,
        val stage: String? = null,
        val error: String? = null,
        val baseUrl: String = "",
    )

    /**
     * The starting email and server address come from saved prefs, so the form is prefilled with
     * the last account that signed in successfully.
     */
    private val _state = MutableStateFlow(
        State(email = container.prefs.lastEmail, baseUrl = container.prefs.baseUrl)
    )
    val state: StateFlow<State> = _state.asStateFlow()

    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }
    fun toggleMode() = _state.update { it.copy(register = !it.register, error = null) }
    fun clearError() = _state.update { it.copy(error = null) }

    fun setBaseUrl(url: String) {
        container.prefs.baseUrl = url
        // State is read back from prefs rather than from url, so the screen shows whatever value
        // prefs actually kept.
        _state.update { it.copy(baseUrl = container.prefs.baseUrl) }
    }

    fun submit() {
        // The snapshot cur is used inside the coroutine as well, so its register flag decides the
        // endpoint even if the mode is toggled mid-request.
        val cur = _state.value
        // Blocks a second submission while one is in flight; loading is only set once the launched
        // coroutine starts.
        if (cur.loading) return
        val email = Crypto.normalizeEmail(cur.email)
        val password = cur.password

        // Checks run in order and stop at the first failure, for example an empty email reports
        // the missing email before the password is looked at.
        if (email.isEmpty()) return _state.update { it.copy(error = "Введите email") }
        if (!EMAIL_RE.matcher(email).matches()) {
            return _state.update { it.copy(error = "Некорректный email") }
        }
        if (password.isEmpty()) return _state.update { it.copy(error = "Введите мастер-пароль") }
        // The 8-character minimum applies only when registering; login accepts any non-empty
        // password.
        if (cur.register && password.length < 8) {
            return _state.update { it.copy(error = "Мастер-пароль должен быть не короче 8 символов") }
        }

        viewModelScope.launch {
            try {
                _state.update {
                    it.copy(
                        loading = true,
                        error = null,
                        stage = "Вычисление ключа (PBKDF2-SHA512, 600000 итераций)…"
                    )
                }
                val masterKey = withContext(Dispatchers.Default) {
                    Crypto.deriveMasterKey(password, email)
                }
                // The inner try/finally zeroes masterKey even when the call or salt check throws;
                // the outer catches then turn the exception into a message.
                try {
                    val authKey = withContext(Dispatchers.Default) { Crypto.deriveAuthKey(masterKey) }
                    _state.update {
                        it.copy(stage = if (cur.register) "Создание хранилища…" else "Вход…")
                    }
                    val result = if (cur.register) {
                        container.api.register(email, authKey)
                    } else {
                        container.api.login(email, authKey)
                    }
                    // A vault salt that fails to decode becomes null, and anything other than
                    // exactly 32 bytes is rejected through the ApiException branch.
                    val vaultSalt = runCatching { Crypto.unb64(result.vaultSalt) }.getOrNull()
                    if (vaultSalt == null || vaultSalt.size != 32) {
                        throw ApiException(0, "bad_vault_salt", "Сервер вернул некорректную соль хранилища")
                    }
                    // If the response carries no kdf settings, the session records
                    // Crypto.ITERATIONS.
                    val iterations = result.kdf?.iterations ?: Crypto.ITERATIONS
                    val encKey = withContext(Dispatchers.Default) { Crypto.deriveEncKey(masterKey, vaultSalt) }
                    container.tokenStore.set(result.accessToken, result.refreshToken)
                    container.prefs.lastEmail = email
                    // The session is published only after the tokens are stored and the email is
                    // saved.
                    container.session.value = Session(
                        userId = result.userId,
                        email = email,
                        encKey = encKey,
                        vaultSalt = vaultSalt,
                        iterations = iterations,
                    )
                    // On success the password is cleared from the form state.
                    _state.update {
                        it.copy(
                            loading = false, stage = null, error = null, password = "",
                            baseUrl = container.prefs.baseUrl,
                        )
                    }
                } finally {
                    // Wipe the master key from memory whether or not the login succeeded
                    masterKey.fill(0)
                }
            } catch (e: ApiException) {
                // ApiException messages are shown unchanged; other exceptions get a prefix, and a
                // null message falls back to a generic text.
                _state.update { it.copy(loading = false, stage = null, error = e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false, stage = null,
                        error = "Не удалось выполнить вход: ${e.message ?: "неизвестная ошибка"}"
                    )
                }
            }
        }
    }

    companion object {
        private val EMAIL_RE = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /**
         * The factory ignores modelClass and always builds an AuthViewModel over the given
         * container.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AuthViewModel(container) as T
            }
    }
}
