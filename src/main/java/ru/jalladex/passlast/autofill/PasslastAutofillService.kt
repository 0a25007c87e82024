/*
 * Answers Android autofill requests for login forms from the vault. onFillRequest checks the
 * request on the calling thread and uses findFields to locate the target fields and the page
 * domain. It then loads vault items in a coroutine and hands them to buildResponse, which keeps
 * only entries whose URL matches the domain through matchesDomain and hostOf. The result, or null
 * after any exception, is posted to the callback on the main thread. The coroutine scope lives as
 * long as the service and is cancelled in onDestroy.
 */
package ru.jalladex.passlast.autofill

import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import java.net.URI
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.jalladex.passlast.AppContainer
import ru.jalladex.passlast.R
import ru.jalladex.passlast.data.models.VaultItem

/**
 * Сервис автозаполнения (Android `AutofillService`).
 *
 * Алгоритм:
 *  1. Из `FillRequest` берём структуру экрана ( `AssistStructure` ) и находим
 *     поля «логин/e-mail» и «пароль» по `autofillHints`, `inputType`,
 *     `idEntry` и тексту подсказки. Домен страницы берём из
 *     `ViewNode.webDomain`.
 *  2. Из разблокированного хранилища (`AppContainer`) выбираем только записи
 *     этого домена и формируем `FillResponse` с датасетами.
 *  3. Если хранилище закрыто, домен неизвестен или подходящих записей нет —
 *     возвращаем `null`.
 */
class PasslastAutofillService : AutofillService() {

    /**
     * SupervisorJob keeps one failed fill job from cancelling the other jobs still running in this
     * service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used to deliver callback results on the main looper rather than on the coroutine's worker
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // Only the last fill context is read, which holds the most recent screen structure; with
        // no contexts the request is answered with null.
        val structure = request.fillContexts.lastOrNull()?.structure ?: run {
            callback.onSuccess(null)
            return
        }
        // Without a container or an open session there is no key to decrypt items, so nothing is
        // offered.
        val container = AppContainer.peek()
        val session = container?.session?.value
        if (container == null || session == null) {
            callback.onSuccess(null)
            return
        }

        val fields = findFields(structure)
        if (fields.passwordId == null && fields.usernameId == null) {
            callback.onSuccess(null)
            return
        }

        // Loading runs off the calling thread. Any exception from loading or building becomes a
        // null response, so errors reach the framework as no suggestions instead of escaping the
        // coroutine.
        scope.launch {
            val response = try {
                val items = withContext(Dispatchers.Default) {
                    container.repository
                        .loadItems(session.email, session.encKey)
                        .filterNot { it.broken }
                }
                buildResponse(items, fields)
            } catch (e: Exception) {
                null
            }
            mainHandler.post { callback.onSuccess(response) }
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Acknowledges the save request without reading its contents.
        callback.onSuccess()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildResponse(items: List<VaultItem>, fields: Fields): FillResponse? {
        if (items.isEmpty()) return null
        val host = fields.domain?.lowercase()?.removePrefix("www.")
        val matching = if (host != null) items.filter { matchesDomain(it.data.url, host) } else emptyList()
        // At most five matching entries are considered; skipped entries below can leave fewer
        // datasets.
        val candidates = matching.take(5)

        val builder = FillResponse.Builder()
        var added = 0
        for (item in candidates) {
            if (item.data.username.isBlank() && item.data.password.isBlank()) continue

            val presentation = RemoteViews(packageName, R.layout.autofill_dataset).apply {
                // Title falls back from the entry name to its URL and then to "Passlast".
                setTextViewText(R.id.autofill_title, item.data.name.ifBlank { item.data.url.ifBlank { "Passlast" } })
                setTextViewText(R.id.autofill_subtitle, item.data.username.ifBlank { item.data.url })
            }
            val dataset = Dataset.Builder(presentation)
            // A dataset is added only if it fills at least one field, so entries whose only
            // non-blank value has no matching field are dropped.
            var any = false
            if (fields.usernameId != null && item.data.username.isNotBlank()) {
                dataset.setValue(fields.usernameId, AutofillValue.forText(item.data.username), presentation)
                any = true
            }
            if (fields.passwordId != null) {
                if (item.data.password.isNotBlank()) {
                    dataset.setValue(fields.passwordId, AutofillValue.forText(item.data.password), presentation)
                    any = true
                }
            }
            if (any) {
                builder.addDataset(dataset.build())
                added += 1
            }
        }
        // Returns null instead of a response with no datasets.
        if (added == 0) return null
        return builder.build()
    }

    // region разбор структуры экрана

    private data class Fields(
        val usernameId: AutofillId?,
        val passwordId: AutofillId?,
        val domain: String?,
    )

    private data class Candidate(val id: AutofillId, val kind: Kind)
    private enum class Kind { USERNAME, PASSWORD }

    private fun findFields(structure: AssistStructure): Fields {
        // Only the first window is searched.
        if (structure.windowNodeCount == 0) return Fields(null, null, null)
        val root = structure.getWindowNodeAt(0).rootViewNode
        val candidates = mutableListOf<Candidate>()
        var domain: String? = null

        // Depth-first pre-order walk, so candidates are listed in screen-tree order and the first
        // non-blank webDomain seen wins.
        fun visit(node: AssistStructure.ViewNode) {
            node.webDomain?.takeIf { it.isNotBlank() }?.let { if (domain == null) domain = it }
            val id = node.autofillId
            if (id != null) {
                val hints = node.autofillHints?.map { it.lowercase() } ?: emptyList()
                val inputType = node.inputType
                // Splits inputType into class and variation; for example TYPE_CLASS_TEXT |
                // TYPE_TEXT_VARIATION_PASSWORD (0x81) gives class 0x1 and variation 0x80.
                val textClass = inputType and InputType.TYPE_MASK_CLASS
                val textVariation = inputType and InputType.TYPE_MASK_VARIATION
                val idName = node.idEntry?.lowercase().orEmpty()
                val hint = node.hint?.lowercase().orEmpty()
                // Hints were lowercased, which is why the email hint constant is lowercased before
                // comparison below. Password variations count only within the text class.
                val looksLikePassword =
                    hints.contains(View.AUTOFILL_HINT_PASSWORD) ||
                        (textClass == InputType.TYPE_CLASS_TEXT && (
                            textVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                                textVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                                textVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                            )) ||
                        idName.contains("pass") || hint.contains("пароль") || hint.contains("password")
                val looksLikeUsername =
                    hints.contains(View.AUTOFILL_HINT_USERNAME) ||
                        hints.contains(View.AUTOFILL_HINT_EMAIL_ADDRESS.lowercase()) ||
                        idName.contains("user") || idName.contains("login") || idName.contains("email") ||
                        idName.contains("account") ||
                        hint.contains("логин") || hint.contains("почт") || hint.contains("username") || hint.contains("email")

                // The password test wins over the username test, so an id such as "user_pass" is a
                // password field. Username fields must also be of the text class, while password
                // fields need not be.
                when {
                    looksLikePassword -> candidates.add(Candidate(id, Kind.PASSWORD))
                    looksLikeUsername -> {
                        if (textClass == InputType.TYPE_CLASS_TEXT) candidates.add(Candidate(id, Kind.USERNAME))
                    }
                }
            }
            for (i in 0 until node.childCount) {
                val child = node.getChildAt(i)
                if (child != null) visit(child)
            }
        }

        visit(root)
        // When several fields of one kind exist, the first one in tree order is used.
        return Fields(
            usernameId = candidates.firstOrNull { it.kind == Kind.USERNAME }?.id,
            passwordId = candidates.firstOrNull { it.kind == Kind.PASSWORD }?.id,
            domain = domain,
        )
    }

    // endregion

    // region сопоставление домена записи и страницы

    private fun hostOf(url: String): String? {
        // Blank URLs yield null, and so does any URL that URI cannot parse.
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
            URI(withScheme).host?.lowercase()?.removePrefix("www.")?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        val host = hostOf(url) ?: return false
        // Matching works in both directions: an entry "login.example.com" matches page
        // "example.com", and an entry "example.com" matches page "m.example.com".
        return host == domain || host.endsWith(".$domain") || domain.endsWith(".$host")
    }

    // endregion
}
