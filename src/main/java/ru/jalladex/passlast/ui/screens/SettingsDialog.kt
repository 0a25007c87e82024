/*
 * Keeps drafts of the address and the auto-lock minutes in local state and returns both together
 * through onSave. Log-out goes straight out through onLogout and does not save the drafts.
 */
package ru.jalladex.passlast.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Server address and auto-lock minutes (0 turns auto-lock off), plus log-out. */
@Composable
fun SettingsDialog(
    baseUrl: String,
    autoLockMinutes: Int,
    onDismiss: () -> Unit,
    onSave: (String, Int) -> Unit,
    onLogout: () -> Unit,
) {
    var url by remember { mutableStateOf(baseUrl) }
    // Held as text so the field can be empty while typing. On save, an empty value or one too
    // large for Int makes toIntOrNull return null, for example "99999999999". The value falls back
    // to the minutes the dialog opened with.
    var minutes by remember { mutableStateOf(autoLockMinutes.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Настройки") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(url, { url = it }, label = { Text("Адрес API") }, singleLine = true)
                // Non-digits are dropped as they arrive, so "1a5" becomes "15", and a minus sign
                // can never be typed; saved values are therefore zero or positive.
                OutlinedTextField(
                    minutes, { minutes = it.filter(Char::isDigit) },
                    label = { Text("Автоблокировка, мин (0 — выкл.)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                TextButton(onLogout) { Text("Выйти из аккаунта") }
            }
        },
        confirmButton = {
            TextButton({ onSave(url, minutes.toIntOrNull() ?: autoLockMinutes) }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
