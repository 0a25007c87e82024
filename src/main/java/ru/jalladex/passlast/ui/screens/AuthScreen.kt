/*
 * Draws the sign-in and registration form from AuthViewModel's state and sends every edit and
 * button press back into that view model. The server address is the one exception: it goes out
 * through onServerClick, so the caller owns the address dialog. The register flag switches the
 * heading and the button texts. While loading, the submit, mode and server buttons are disabled,
 * and a progress bar appears together with the current stage.
 */
package ru.jalladex.passlast.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.jalladex.passlast.ui.AuthViewModel

/** Sign-in and registration: email and master password, plus the server address. */
@Composable
fun AuthScreen(viewModel: AuthViewModel, message: String?, onServerClick: () -> Unit) {
    // The view model holds the email and password, so each keystroke goes through onEmailChange or
    // onPasswordChange and comes back here as new state before the field shows it.
    val state by viewModel.state.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Passlast", style = MaterialTheme.typography.headlineMedium)
        Text(if (state.register) "Создание хранилища" else "Вход в хранилище")
        // The message from the caller is drawn in the primary colour and the view model's own
        // error in the error colour, so the two can be told apart when both are set.
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        OutlinedTextField(
            state.email, viewModel::onEmailChange, Modifier.fillMaxWidth(),
            label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            state.password, viewModel::onPasswordChange, Modifier.fillMaxWidth(),
            label = { Text("Мастер-пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The stage text is drawn only inside this branch, so a stage left set after loading ends
        // is not shown.
        if (state.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            state.stage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // Disabled while loading, so a second submit can't start while one is running.
        Button(viewModel::submit, Modifier.fillMaxWidth(), enabled = !state.loading) {
            Text(if (state.register) "Создать аккаунт" else "Войти")
        }
        TextButton(viewModel::toggleMode, enabled = !state.loading) {
            Text(if (state.register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться")
        }
        // Shows the address the view model currently holds; the button below asks the caller to
        // open the dialog that changes it.
        Text("Сервер: ${state.baseUrl}", style = MaterialTheme.typography.bodySmall)
        TextButton(onServerClick, enabled = !state.loading) { Text("Изменить сервер") }
    }
}
