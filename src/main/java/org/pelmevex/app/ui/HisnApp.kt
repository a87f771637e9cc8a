/*
 * Builds the app's root composition: a full-screen Box that reports every pointer event to the
 * view model as activity, a NavHost over string routes, and a snack-bar host drawn over the
 * screens. One effect collects `viewModel.events` and turns each `UiEvent` into a localized string
 * for the snack bar. A second effect watches the vault state and the current back-stack entry. It
 * moves from unlock to the entry list once unlocked, and resets the graph to the unlock screen
 * when the vault is locked on a route outside `Routes.OUTSIDE_VAULT`. Each screen receives the
 * same view model instance.
 */
package org.pelmevex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import org.pelmevex.app.R
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.ui.screens.AutofillSettingsScreen
import org.pelmevex.app.ui.screens.CreateVaultScreen
import org.pelmevex.app.ui.screens.EntryDetailScreen
import org.pelmevex.app.ui.screens.EntryEditScreen
import org.pelmevex.app.ui.screens.EntryListScreen
import org.pelmevex.app.ui.screens.SettingsScreen
import org.pelmevex.app.ui.screens.SyncScreen
import org.pelmevex.app.ui.screens.UnlockScreen
import org.pelmevex.app.ui.screens.WelcomeScreen

import java.util.UUID

/** The app's top-level composition: activity tracking for autolock, snack-bar host for
 *  [UiEvent]s, and the navigation graph. */
@Composable
fun HisnApp(viewModel: VaultViewModel) {
    val navController = rememberNavController()
    // Remembered so the same host, and any snack bar it is showing, survives recomposition.
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Kept as a `State` rather than a delegated value so the navigation effect can read `.value`
    // at the moment it runs.
    val statusState = viewModel.status.collectAsState()

    // Single-consumer event pump that turns UI events into snack-bar messages.
    LaunchedEffect(Unit) {
        // `showSnackbar` suspends until the current snack bar is dismissed, so `collect` takes the
        // next event only after that. Events are therefore shown one at a time, in emission order.
        viewModel.events.collect { event ->
            val msg = when (event) {
                is UiEvent.Message ->
                    // The ViewModel emits (resId, args); resolve them here.
                    if (event.args.isEmpty()) context.getString(event.message)
                    else context.getString(event.message, *event.args.toTypedArray())
                is UiEvent.CopiedWithTimer -> {
                    val copied = context.getString(event.message)
                    // The seconds count is passed as a String, so the format argument is text. For
                    // example, 30 becomes "30".
                    val clears = context.getString(R.string.msg_clipboard_clears_in, event.seconds.toString())
                    "$copied — $clears"
                }
                is UiEvent.Failure -> {
                    val base = context.getString(event.message)
                    // A null or blank detail yields only the base text. A detail such as "timeout"
                    // yields "base — timeout".
                    if (event.detail.isNullOrBlank()) base else "$base — ${event.detail}"
                }
            }
            snack.showSnackbar(msg)
        }
    }

    // Keeps the current route in step with the vault state:
    //  - unlocked while on the unlock screen → move on to the entry list.
    //  - not unlocked while on a vault-backed route → clear the graph and
    //    go to the unlock screen.
    val currentState = statusState.value.state
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Keyed on both the vault state and the back-stack entry, so the check reruns after a state
    // change and after any navigation. A locked user who reaches a vault route is caught either
    // way.
    LaunchedEffect(currentState, backStackEntry) {
        val nowUnlocked = statusState.value.state == VaultState.Unlocked
        val current = backStackEntry?.destination?.route
        when {
            // Popping "unlock" inclusively removes it from the stack, so Back from the entry list
            // does not return to the unlock screen.
            nowUnlocked && current == "unlock" -> navController.navigate("entries") {
                popUpTo("unlock") { inclusive = true }
            }
            // A null route means no destination is on the stack yet, so nothing is done. For
            // example, if the vault locks while on "entries/{uuid}", that route pattern is not an
            // outside route and the user is sent to unlock.
            !nowUnlocked && current != null && current !in Routes.OUTSIDE_VAULT -> {
                navController.navigate("unlock") {
                    // Popping up to the graph id inclusively clears the whole back stack, so no
                    // vault screen remains reachable with Back. `launchSingleTop` avoids stacking
                    // a second unlock entry.
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
            else -> Unit
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            // Every pointer event, observed in the Initial pass before any
            // child consumes it, counts as activity for the idle timer.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass delivers events parent-first without consuming them, so
                        // child screens still receive every tap and scroll. The loop runs until
                        // the pointer-input coroutine is cancelled.
                        awaitPointerEvent(PointerEventPass.Initial)
                        viewModel.noteActivity()
                    }
                }
            }
    ) {
        // Computed once per composition, so a later change to the onboarding preference does not
        // swap the start destination of the graph in use.
        val startDest = remember {
            if (Prefs.fastOnboarded(context)) "unlock" else "welcome"
        }
        NavHost(
            navController = navController,
            startDestination = startDest,
            modifier = Modifier.fillMaxSize(),
        ) {
            composable("welcome") {
                WelcomeScreen(
                    viewModel = viewModel,
                    onContinue = {
                        navController.navigate("unlock") {
                            // Removes "welcome" from the stack, so Back from unlock leaves the app
                            // instead of returning to onboarding.
                            popUpTo("welcome") { inclusive = true }
                        }
                    },
                )
            }
            composable("unlock") {
                UnlockScreen(
                    viewModel = viewModel,
                    onCreateVault = {
                        navController.navigate("create")
                    },
                )
            }
            composable("create") {
                CreateVaultScreen(
                    viewModel = viewModel,
                    onDone = {
                        navController.navigate("entries") {
                            // "create" sits above "unlock", so popping "unlock" inclusively
                            // removes both screens before "entries" is pushed.
                            popUpTo("unlock") { inclusive = true }
                        }
                    },
                    onCancel = { navController.popBackStack() },
                )
            }
            composable("entries") {
                EntryListScreen(
                    viewModel = viewModel,
                    onOpenEntry = { uuid -> navController.navigate(Routes.detail(uuid)) },
                    onNewEntry = { navController.navigate("edit") },
                    onOpenSettings = { navController.navigate("settings") },
                    onSync = { navController.navigate("sync") },
                )
            }
            // The `{uuid}` placeholder is filled by `Routes.detail(uuid)`. The raw string is
            // parsed here rather than trusted.
            composable("entries/{uuid}") { backStack ->
                val uuid = backStack.arguments?.getString("uuid").toUuidOrNull()
                if (uuid == null) {
                    // Missing or malformed uuid argument: nothing to show, go back.
                    popBackStackOnce(navController)
                } else {
                    EntryDetailScreen(
                        viewModel = viewModel,
                        uuid = uuid,
                        onBack = { navController.popBackStack() },
                        onEdit = { u -> navController.navigate(Routes.edit(u)) },
                    )
                }
            }
            // The route without an argument opens the editor with a null uuid, which is the
            // new-entry case. "edit/{uuid}" below passes an existing entry's id.
            composable("edit") {
                EntryEditScreen(
                    viewModel = viewModel,
                    uuid = null,
                    onSaved = { navController.popBackStack() },
                    onCancelled = { navController.popBackStack() },
                )
            }
            composable("edit/{uuid}") { backStack ->
                val uuid = backStack.arguments?.getString("uuid").toUuidOrNull()
                if (uuid == null) {
                    // As with the detail route, a missing or malformed uuid leaves this
                    // destination at once rather than showing an editor.
                    popBackStackOnce(navController)
                } else {
                    EntryEditScreen(
                        viewModel = viewModel,
                        uuid = uuid,
                        onSaved = { navController.popBackStack() },
                        onCancelled = { navController.popBackStack() },
                    )
                }
            }
            composable("settings") {
                SettingsScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                    onOpenAutofill = { navController.navigate("settings/autofill") },
                )
            }
            composable("settings/autofill") {
                AutofillSettingsScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
            composable("sync") {
                SyncScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
        }

        // Placed after the NavHost inside the Box, so it draws on top of whichever screen is
        // showing. It sits at the bottom edge, above the navigation bar.
        SnackbarHost(
            hostState = snack,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp),
        )
    }
}

/** Pop one entry off [nav] once — used when a route arrives with malformed
 *  args and there is no screen to show. [LaunchedEffect] on the Unit key means
 *  the pop happens on first composition only, not on later recompositions. */
@Composable
private fun popBackStackOnce(nav: NavHostController) {
    LaunchedEffect(Unit) { nav.popBackStack() }
}

/**
 * A null receiver gives null. `UUID.fromString` throws on malformed text, and `runCatching` turns
 * that into null. For example, "abc" yields null, while a well-formed 36-character UUID string
 * yields its UUID.
 */
private fun String?.toUuidOrNull(): UUID? = this?.let { runCatching { UUID.fromString(it) }.getOrNull() }
