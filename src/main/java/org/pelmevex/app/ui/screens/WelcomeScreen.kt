/*
 * Builds the first-start screen inside a FormPage titled with the app name: a tagline, three
 * icon-and-text rows for the app's principles, and a full-width button that tells the view model
 * onboarding is done before handing control to the caller's onContinue.
 */
package org.pelmevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/** First start: the app, its principles, and the enter button that records onboarding. */
@Composable
fun WelcomeScreen(viewModel: VaultViewModel, onContinue: () -> Unit) {
    FormPage(stringResource(R.string.app_name)) {
        Text(stringResource(R.string.gate_tagline))
        // Each pair is an icon and a string resource id, and the list order is the order in which
        // the rows appear.
        for ((icon, text) in listOf(
            HisnIcons.lock to R.string.gate_principle_offline,
            HisnIcons.hide to R.string.gate_principle_privacy,
            HisnIcons.key to R.string.gate_principle_format,
        )) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The content description is null, so accessibility services skip the icon and
                // read only the text beside it.
                Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                Text(stringResource(text))
            }
        }
        // finishOnboarding is called before onContinue, so the view model is told before the
        // caller moves to the next screen.
        Button(
            onClick = { viewModel.finishOnboarding(); onContinue() },
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$WelcomeScreenKt`.enterButton,
        )
    }
}
