package org.pelmevex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.pelmevex.app.ui.theme.HisnTheme

/** A setting with an on/off switch; a tap anywhere on the row flips it. */
@Composable
fun SwitchRow(icon: ImageVector, title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    SettingRow(icon, title, body, onClick = { onChange(!checked) }) { Switch(checked = checked, onCheckedChange = onChange) }
}

/** Icon, title and explanation, with [trailing] at the end; clickable when [onClick] is given. */
@Composable
fun SettingRow(icon: ImageVector, title: String, body: String, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    val modifier = if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)
    Row(modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            if (body.isNotEmpty()) Text(body, color = HisnTheme.palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

/** A setting with a fixed list of [choices] (value to label), unfolded under the row to pick one. */
@Composable
internal fun <T> ChoiceRow(icon: ImageVector, title: String, choices: List<Pair<T, Int>>, value: T, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val label = choices.firstOrNull { it.first == value }?.let { stringResource(it.second) } ?: ""
    SettingRow(icon, title, label, onClick = { open = !open })
    if (open) {
        for ((v, res) in choices) {
            Text(
                stringResource(res),
                Modifier.fillMaxWidth().clickable { open = false; onPick(v) }.padding(start = 38.dp, top = 10.dp, bottom = 10.dp),
                color = if (v == value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/** The heading above a group of rows. */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
