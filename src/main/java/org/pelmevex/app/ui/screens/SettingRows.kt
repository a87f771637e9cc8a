package org.pelmevex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// SKELETON
@Composable
fun SwitchRow(icon: ImageVector, title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    TODO()
}

@Composable
fun SettingRow(icon: ImageVector, title: String, body: String, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    TODO()
}
