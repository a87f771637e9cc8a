/*
 * Holds the sync screen's fixed composable content as lambdas, each created once when the object
 * initializes and then read by callers as the same instance. The RowScope-typed properties are
 * button content that lays out an icon, a spacer and a label from left to right, or a label alone.
 * All text comes from stringResource at composition time, so labels follow the current resources.
 * Setters are private, so only this object can replace a lambda.
 */
package org.pelmevex.app.ui.screens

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

// Shared composable lambdas used by the sync screen's bars, buttons and dialogs.
internal object `ComposableSingletons$SyncScreenKt` {
    internal var topBarTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sync_title))
    }
        private set

    internal var backIcon: @Composable () -> Unit = {
        Icon(HisnIcons.back, stringResource(R.string.action_back))
    }
        private set

    /**
     * Reuses the qrCode icon from pairIcon, but here it is sized beside a label and given a null
     * description, so accessibility reads only the text next to it.
     */
    internal var pairButton: @Composable RowScope.() -> Unit = {
        Icon(HisnIcons.qrCode, null, Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text = stringResource(R.string.sync_pair_action))
    }
        private set

    /**
     * Export and import rows use the same 18 dp icon and 8 dp gap, so the two rows match in size.
     */
    internal var exportButton: @Composable RowScope.() -> Unit = {
        Icon(HisnIcons.export, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.sync_export))
    }
        private set

    internal var importButton: @Composable RowScope.() -> Unit = {
        Icon(HisnIcons.import, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.sync_import))
    }
        private set

    /**
     * This, importCancelButton and pairCancelButton render the same action_cancel label, but each
     * is a separate instance, one per dialog slot.
     */
    internal var forgetCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
        private set

    internal var forgetTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sync_forget_title))
    }
        private set

    internal var continueButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_continue))
    }
        private set

    internal var importCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
        private set

    internal var importTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sync_import_title))
    }
        private set

    internal var importMessage: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sync_import_message))
    }
        private set

    /**
     * The theme's primary color is read at composition, so the tint follows theme changes. The
     * icon carries its own description because no label sits beside it.
     */
    internal var syncNowIcon: @Composable () -> Unit = {
        Icon(HisnIcons.sync, stringResource(R.string.action_sync_now), tint = MaterialTheme.colorScheme.primary)
    }
        private set

    internal var pairConfirmButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_pair))
    }
        private set

    internal var pairCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
        private set

    /**
     * Passing null as the description means this icon is not announced on its own.
     */
    internal var pairIcon: @Composable () -> Unit = {
        Icon(HisnIcons.qrCode, null)
    }
        private set

    internal var pairTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sync_pair_title))
    }
        private set

    /**
     * The gap shrinks with the icon, as in the other icon rows: 20 to 10, 18 to 8, 16 to 6 dp.
     */
    internal var pasteButton: @Composable RowScope.() -> Unit = {
        Icon(HisnIcons.copy, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(text = stringResource(R.string.action_paste_from_clipboard))
    }
        private set
}
