/*
 * Supplies the inside of a save button as a composable RowScope lambda: an 18 dp icon, a 10 dp gap
 * and the save label in the titleSmall text style.
 */
package org.pelmevex.app.autofill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.ui.components.HisnIcons

/**
 * The icon has a null content description, so accessibility services skip it and read only the
 * label beside it.
 */
internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = HisnIcons.shield,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(10.dp))
    Text(
        text = stringResource(R.string.action_save),
        style = MaterialTheme.typography.titleSmall,
    )
}
