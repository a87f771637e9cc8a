package org.pelmevex.app.ui.screens

import androidx.compose.runtime.Composable
import java.util.UUID
import org.pelmevex.app.ui.VaultViewModel

// SKELETON
@Composable
fun EntryDetailScreen(viewModel: VaultViewModel, uuid: UUID, onBack: () -> Unit, onEdit: (UUID) -> Unit) {
    TODO()
}
