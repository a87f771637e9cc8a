package org.pelmevex.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.pelmevex.app.ui.HisnApp
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.theme.HisnTheme

/** The launcher: the vault's view model and [HisnApp] inside the theme the settings choose. */
class MainActivity : FragmentActivity() {
    // Built over this activity's application, not the one a shared factory kept from an earlier start.
    private val viewModel: VaultViewModel by viewModels { viewModelFactory { initializer { VaultViewModel(application) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val settings by viewModel.settings.collectAsState()
            LaunchedEffect(settings.blockScreenshots) {
                if (settings.blockScreenshots) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            HisnTheme(settings.theme) { HisnApp(viewModel) }
        }
    }

    // Leaving the app (not a rotation) is when "lock immediately" applies.
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) viewModel.onBackground()
    }
}
