/*
 * Edits the server address as a local draft and hands it to onConfirm only when Save is pressed.
 * Cancel and outside taps call onDismiss, and the draft is dropped.
 */
package ru.jalladex.passlast.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** The sync server's address, asked before sign-in. */
@Composable
fun BaseUrlDialog(initialUrl: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so it keeps the first initialUrl; if initialUrl changes while the
    // dialog stays open, the field is not reset.
    var url by remember { mutableStateOf(initialUrl) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Адрес сервера") },
        text = { OutlinedTextField(url, { url = it }, label = { Text("Адрес API") }, singleLine = true) },
        confirmButton = { TextButton({ onConfirm(url) }) { Text("Сохранить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
