/*
 * Renders one editor snapshot from VaultViewModel, and each field edit sends a copy of
 * VaultItemData with one field changed through onUpdate. The view model therefore owns the item's
 * data, and this screen keeps only whether the password is visible. Save and delete leave as
 * callbacks. The copy buttons go through Secrets and report back through onMessage. The editor's
 * broken and saving flags, with the error passed in, decide what is shown and what is enabled.
 */
package ru.jalladex.passlast.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.jalladex.passlast.data.models.VaultItemData
import ru.jalladex.passlast.ui.Secrets
import ru.jalladex.passlast.ui.VaultViewModel

/** The item editor: fields, password generator, copy buttons, save and delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemScreen(
    editor: VaultViewModel.Editor,
    error: String?,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onUpdate: (VaultItemData) -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val data = editor.data
    val context = LocalContext.current
    // Coroutines started in this scope are cancelled when the editor leaves composition; it is
    // handed to Secrets.copyToClipboard together with the context.
    val scope = rememberCoroutineScope()
    // Held only in composition, so the password starts masked again each time the editor is
    // composed anew, for example after closing and reopening an item.
    var showPassword by remember { mutableStateOf(false) }

    // A field is single-line exactly when minLines is 1; the notes field passes 3 and so becomes a
    // multi-line field.
    @Composable
    fun field(label: String, value: String, minLines: Int = 1, onChange: (String) -> Unit) =
        OutlinedTextField(
            value, onChange, Modifier.fillMaxWidth(), label = { Text(label) },
            singleLine = minLines == 1, minLines = minLines,
        )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (editor.isNew) "Новая запись" else "Запись") },
                navigationIcon = { TextButton(onBack) { Text("Назад") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The warning is text only; the fields and buttons below are drawn the same way for a
            // broken item.
            if (editor.broken) {
                Text("Запись повреждена: её можно только удалить", color = MaterialTheme.colorScheme.error)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            field("Название", data.name) { onUpdate(data.copy(name = it)) }
            field("Сайт", data.url) { onUpdate(data.copy(url = it)) }
            field("Логин", data.username) { onUpdate(data.copy(username = it)) }
            // Written out rather than through field so it can switch between masked and plain
            // display with showPassword.
            OutlinedTextField(
                data.password, { onUpdate(data.copy(password = it)) }, Modifier.fillMaxWidth(),
                label = { Text("Пароль") }, singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            )
            Row {
                TextButton({ showPassword = !showPassword }) { Text(if (showPassword) "Скрыть" else "Показать") }
                // The generated password replaces the current one through onUpdate, the same path
                // that typing takes.
                TextButton({ onUpdate(data.copy(password = Secrets.generatePassword())) }) { Text("Сгенерировать") }
            }
            Row {
                // Copies the value held in the editor at the moment of the tap, whether the
                // password is masked or not.
                TextButton({ Secrets.copyToClipboard(context, scope, "Логин", data.username, onMessage) }) {
                    Text("Копировать логин")
                }
                TextButton({ Secrets.copyToClipboard(context, scope, "Пароль", data.password, onMessage) }) {
                    Text("Копировать пароль")
                }
            }
            field("TOTP-секрет", data.totp) { onUpdate(data.copy(totp = it)) }
            field("Заметки", data.notes, minLines = 3) { onUpdate(data.copy(notes = it)) }
            // Disabled while editor.saving is set, so a save can't be sent twice during one save.
            Button(onSave, Modifier.fillMaxWidth(), enabled = !editor.saving) { Text("Сохранить") }
            // A new item has nothing on the server to delete, so the delete button appears only
            // for items that were opened.
            if (!editor.isNew) {
                OutlinedButton(onDelete, Modifier.fillMaxWidth(), enabled = !editor.saving) { Text("Удалить") }
            }
        }
    }
}
