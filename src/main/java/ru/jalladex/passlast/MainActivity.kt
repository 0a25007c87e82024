/*
 * Hosts the password-vault UI in one activity and picks which screen to show from shared state.
 * The activity gets an app container, builds the auth and vault view models from it, and forwards
 * user touches and foreground/background changes to the vault view model. PasslastRoot collects
 * the container's session and both view models' states. With no session it shows the sign-in
 * screen. Otherwise it shows the item editor or the vault list, with an optional settings dialog
 * on top.
 */
package ru.jalladex.passlast

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider

import ru.jalladex.passlast.ui.AuthViewModel
import ru.jalladex.passlast.ui.VaultViewModel
import ru.jalladex.passlast.ui.screens.AuthScreen
import ru.jalladex.passlast.ui.screens.ItemScreen
import ru.jalladex.passlast.ui.screens.SettingsDialog
import ru.jalladex.passlast.ui.screens.BaseUrlDialog
import ru.jalladex.passlast.ui.screens.VaultScreen

/** The launcher activity: the container's view models shown through [PasslastRoot]. */
class MainActivity : ComponentActivity() {

    /**
     * Set in onCreate, which runs before onStart and any user-interaction callback, so the
     * overrides below can use it.
     */
    private lateinit var vaultViewModel: VaultViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer.get(this)
        // ViewModelProvider keeps returning the same instance for this activity across
        // configuration changes, so state survives rotation.
        val authViewModel = ViewModelProvider(this, AuthViewModel.factory(container))[AuthViewModel::class.java]
        vaultViewModel = ViewModelProvider(this, VaultViewModel.factory(container))[VaultViewModel::class.java]
        setContent {
            MaterialTheme { PasslastRoot(container, authViewModel, vaultViewModel) }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every key press or touch anywhere in the activity is reported to the vault view model.
        vaultViewModel.touch()
    }

    override fun onStart() {
        super.onStart()
        vaultViewModel.onAppForeground()
    }

    override fun onStop() {
        super.onStop()
        vaultViewModel.onAppBackground()
    }
}

@Composable
fun PasslastRoot(
    container: AppContainer,
    authViewModel: AuthViewModel,
    vaultViewModel: VaultViewModel,
) {
    val session by container.session.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val vaultState by vaultViewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Held only in composition, not in a view model, so it is lost with the composition.
    var showBaseUrlDialog by remember { mutableStateOf(false) }

    // Re-runs when the message or session changes. showSnackbar suspends until the snackbar is
    // dismissed, and only then is the message cleared. A new message cancels the running one and
    // starts over.
    LaunchedEffect(vaultState.message, session) {
        val message = vaultState.message
        if (message != null && session != null) {
            snackbarHostState.showSnackbar(message)
            vaultViewModel.clearMessage()
        }
    }

    if (session == null) {
        // Without a session the message is shown here instead, and the effect above leaves it
        // uncleared.
        AuthScreen(
            authViewModel,
            vaultState.message,
            { showBaseUrlDialog = true },
        )
        if (showBaseUrlDialog) {
            BaseUrlDialog(
                initialUrl = authState.baseUrl,
                onDismiss = { showBaseUrlDialog = false },
                onConfirm = {
                    authViewModel.setBaseUrl(it)
                    showBaseUrlDialog = false
                },
            )
        }
        // Returning early keeps the vault screens from composing without a session.
        return
    }

    val editor = vaultState.editor
    // An open editor takes precedence over the list.
    if (editor != null) {
        ItemScreen(
            editor = editor,
            error = vaultState.error,
            snackbarHostState = snackbarHostState,
            onBack = vaultViewModel::closeEditor,
            onUpdate = vaultViewModel::updateEditor,
            onSave = vaultViewModel::saveEditor,
            onDelete = vaultViewModel::deleteEditing,
            onMessage = vaultViewModel::showMessage,
        )
    } else {
        VaultScreen(
            state = vaultState,
            snackbarHostState = snackbarHostState,
            onRefresh = { vaultViewModel.refresh(userInitiated = true) },
            onQueryChange = vaultViewModel::onQueryChange,
            onNewItem = vaultViewModel::openNew,
            onOpenItem = vaultViewModel::openItem,
            onOpenSettings = vaultViewModel::openSettings,
            onLock = vaultViewModel::lock,
        )
    }

    // Composed after either screen, so the dialog overlays whichever one is showing.
    if (vaultState.settingsOpen) {
        SettingsDialog(
            baseUrl = vaultState.baseUrl,
            autoLockMinutes = vaultState.autoLockMinutes,
            onDismiss = vaultViewModel::closeSettings,
            onSave = vaultViewModel::saveSettings,
            onLogout = vaultViewModel::logout,
        )
    }
}
