package org.pelmevex.app.ui.screens

import androidx.compose.runtime.Composable
import java.util.UUID
import org.pelmevex.app.ui.VaultViewModel

// SKELETON
@Composable
fun EntryListScreen(viewModel: VaultViewModel, onOpenEntry: (UUID) -> Unit, onNewEntry: () -> Unit, onOpenSettings: () -> Unit, onSync: () -> Unit) {
    TODO()
}
