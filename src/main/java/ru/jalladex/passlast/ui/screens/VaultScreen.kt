/*
 * Shows the vault's items from VaultViewModel.State, filtered by the search query, and passes
 * every action out as a callback. Sync, opening an item, settings and locking are all handled by
 * the view model. The filter is computed on each recomposition from state.items and state.query.
 * The empty-list text tells an empty vault apart from a search that matched nothing.
 */
package ru.jalladex.passlast.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalladex.passlast.data.models.VaultItem
import ru.jalladex.passlast.ui.VaultViewModel

/** The vault list: search, sync, settings, lock and a button for a new item. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultScreen(
    state: VaultViewModel.State,
    snackbarHostState: SnackbarHostState,
    onRefresh: () -> Unit,
    onQueryChange: (String) -> Unit,
    onNewItem: () -> Unit,
    onOpenItem: (VaultItem) -> Unit,
    onOpenSettings: () -> Unit,
    onLock: () -> Unit,
) {
    // Trimmed only for matching; the search field below still shows state.query as typed, spaces
    // included, and a query of only spaces shows every item.
    val query = state.query.trim()
    // A case-insensitive substring match on name, url and username; notes, password and totp are
    // not searched. Example: the query "MAIL" keeps an item whose url is "mail.example".
    val shown = state.items.filter { item ->
        query.isEmpty() ||
            listOf(item.data.name, item.data.url, item.data.username).any { it.contains(query, ignoreCase = true) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Passlast") },
                actions = {
                    TextButton(onRefresh, enabled = !state.syncing) { Text("Синхр.") }
                    TextButton(onOpenSettings) { Text("Настройки") }
                    TextButton(onLock) { Text("Замок") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = onNewItem) { Text("Добавить") } },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                state.query, onQueryChange, Modifier.fillMaxWidth().padding(16.dp, 8.dp),
                label = { Text("Поиск") }, singleLine = true,
            )
            // One bar covers both the first load and a sync.
            if (state.loading || state.syncing) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            // Hidden while loading, so the empty text doesn't flash before items arrive. It reads
            // as an empty vault when there are no items at all, and as no results when only the
            // filter removed them.
            if (shown.isEmpty() && !state.loading) {
                Text(if (state.items.isEmpty()) "Хранилище пусто" else "Ничего не найдено", Modifier.padding(16.dp))
            }
            // Each row's title falls back from name to url to a fixed placeholder. The second line
            // shows the username, or the url when the username is blank, and a broken item shows a
            // warning there instead.
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by item id, so the ids in shown must be unique; a Compose lazy
                // list does not accept two items with the same key.
                items(shown, key = { it.id }) { item ->
                    ListItem(
                        headlineContent = { Text(item.data.name.ifBlank { item.data.url.ifBlank { "Без названия" } }) },
                        supportingContent = {
                            if (item.broken) Text("Повреждённая запись", color = MaterialTheme.colorScheme.error)
                            else Text(item.data.username.ifBlank { item.data.url })
                        },
                        modifier = Modifier.clickable { onOpenItem(item) },
                    )
                }
            }
        }
    }
}
