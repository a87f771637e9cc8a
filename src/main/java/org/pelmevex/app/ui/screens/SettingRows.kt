/*
 * Builds the rows of the settings screens from one layout. SettingRow places an icon, a title with
 * an optional explanation that takes the free width, and a trailing slot. SwitchRow and ChoiceRow
 * wrap it and leave the value to the caller, who passes it in and gets the new one back through a
 * callback. Only ChoiceRow keeps state of its own, whether its list is open, and SectionLabel
 * heads each group.
 */
package org.pelmevex.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
    // Both the row tap and the switch hand onChange the opposite of checked. Nothing is shown as
    // changed until the caller passes a new checked.
    SettingRow(icon, title, body, onClick = { onChange(!checked) }) { Switch(checked, onChange) }
}

/** Icon, title and explanation, with [trailing] at the end; clickable when [onClick] is given. */
@Composable
fun SettingRow(icon: ImageVector, title: String, body: String, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    // Without onClick the row gets no clickable modifier, so it has no ripple and no click action.
    val modifier = if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)
    Row(modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.padding(end = 16.dp).size(22.dp), tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the text all the width left by the icon and the trailing slot, so long
        // text wraps instead of pushing the trailing content out of the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            // An empty body leaves out the second line, which is also what ChoiceRow passes when
            // its value has no label.
            if (body.isNotEmpty()) Text(body, color = HisnTheme.palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

/** A setting with a fixed list of [choices] (value to label), unfolded under the row to pick one. */
@Composable
internal fun <T> ChoiceRow(icon: ImageVector, @StringRes title: Int, choices: List<Pair<T, Int>>, value: T, onPick: (T) -> Unit) {
    // This is plain remember, so the list is closed again whenever this composition is created
    // anew.
    var open by remember { mutableStateOf(false) }
    // The body is the label paired with the current value; for example, 60 in the auto-lock list
    // shows the one-minute label. A value found in no pair gives null, which becomes an empty
    // body.
    SettingRow(icon, stringResource(title), choices.toMap()[value]?.let { stringResource(it) }.orEmpty(), onClick = { open = !open })
    // Options are indented 38dp, the 22dp icon plus its 16dp end padding, so they line up under
    // the title. A pick closes the list before calling onPick, and the current value is drawn in
    // the primary colour.
    if (open) for ((choice, label) in choices) {
        Text(
            stringResource(label),
            Modifier.fillMaxWidth().clickable { open = false; onPick(choice) }.padding(start = 38.dp, top = 10.dp, bottom = 10.dp),
            color = if (choice == value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** The heading above a group of rows. */
@Composable
internal fun SectionLabel(@StringRes text: Int) {
    // The third positional argument is the colour, and the top padding of 24dp is what separates
    // one group from the next.
    Text(
        stringResource(text), Modifier.padding(top = 24.dp, bottom = 4.dp), MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
