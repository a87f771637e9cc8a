package org.pelmevex.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.pelmevex.app.R
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/** The vault's entries with a search field; empty and no-result states. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryListScreen(viewModel: VaultViewModel, onOpenEntry: (UUID) -> Unit, onNewEntry: () -> Unit, onOpenSettings: () -> Unit, onSync: () -> Unit) {
    val entries by viewModel.entries.collectAsState()
    val query by viewModel.query.collectAsState()
    // Settings (CSV import) and sync change the vault without telling the list.
    LaunchedEffect(Unit) { viewModel.refreshEntries() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        query, viewModel::setQuery,
                        singleLine = true,
                        placeholder = { Text(stringResource(R.string.search_placeholder)) },
                        leadingIcon = { Icon(HisnIcons.search, null) },
                        trailingIcon = {
                            if (query.isNotEmpty()) IconAction(HisnIcons.clear, R.string.action_clear_search) { viewModel.setQuery("") }
                        },
                    )
                },
                actions = {
                    IconAction(HisnIcons.sync, R.string.action_sync, onSync)
                    IconAction(HisnIcons.settings, R.string.action_settings, onOpenSettings)
                    IconAction(HisnIcons.lock, R.string.action_lock, viewModel::lock)
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onNewEntry) { Icon(HisnIcons.add, stringResource(R.string.action_new_entry)) }
        },
    ) { padding ->
        when {
            entries.isNotEmpty() -> LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                items(entries, key = { it.uuid }) { e ->
                    ListItem(
                        headlineContent = { Text(e.title.ifEmpty { stringResource(R.string.entry_untitled) }) },
                        supportingContent = { Text(e.username.ifEmpty { stringResource(R.string.entry_no_username) }) },
                        leadingContent = { Icon(HisnIcons.key, null) },
                        modifier = Modifier.clickable { onOpenEntry(e.uuid) },
                    )
                    HorizontalDivider()
                }
            }
            query.isBlank() -> EmptyState(R.string.list_empty_title, R.string.list_empty_message, Modifier.padding(padding))
            else -> EmptyState(R.string.search_no_results_title, R.string.search_no_results_body, Modifier.padding(padding))
        }
    }
}

@Composable
private fun EmptyState(@StringRes title: Int, @StringRes message: Int, modifier: Modifier) {
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(message))
    }
}
