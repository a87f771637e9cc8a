package org.pelmevex.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.ui.components.HisnIcons

// Shared by the vault screens. They live here, not in UnlockScreen.kt/WelcomeScreen.kt, because a
// composable lambda there that captures nothing clashes with the given ComposableSingletons objects.

/** The page of the welcome, unlock and create screens: the shield, [title], then [content]. */
@Composable
internal fun FormPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(HisnIcons.shield, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.headlineSmall)
            content()
        }
    }
}

/** A button labelled with one string: filled, or a text button. */
@Composable
internal fun LabelButton(
    @StringRes text: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
) {
    val content: @Composable RowScope.() -> Unit = { Text(stringResource(text)) }
    if (filled) Button(onClick, modifier, enabled, content = content)
    else TextButton(onClick, modifier, enabled, content = content)
}

@Composable
internal fun IconAction(icon: ImageVector, @StringRes description: Int, onClick: () -> Unit) {
    IconButton(onClick) { Icon(icon, stringResource(description)) }
}

/** A full-width text field; a [secret] one is masked until its eye toggle reveals it. */
@Composable
internal fun InputField(
    value: String,
    onChange: (String) -> Unit,
    @StringRes label: Int,
    secret: Boolean = false,
    singleLine: Boolean = true,
    @StringRes error: Int? = null,
) {
    var shown by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        singleLine = singleLine,
        label = { Text(stringResource(label)) },
        isError = error != null,
        supportingText = error?.let { { Text(stringResource(it)) } },
        visualTransformation = if (secret && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
        trailingIcon = if (!secret) null else {
            {
                if (shown) IconAction(HisnIcons.hide, R.string.action_hide_password) { shown = false }
                else IconAction(HisnIcons.show, R.string.action_reveal_password) { shown = true }
            }
        },
    )
}
