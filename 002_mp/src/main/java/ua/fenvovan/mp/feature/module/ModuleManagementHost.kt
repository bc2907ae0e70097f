package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_title

/**
 * Single entry point for the module-management screen. Creates a fresh
 * ViewModel, fires [ModuleManagementUiEvent.Open], renders the screen, and
 * handles the commands the ViewModel emits (restart, dismiss, share, etc.).
 *
 * @param dependencies The platform-bound [ModuleManagementDependencies].
 * @param hostSize Current host window size.
 * @param initialDirection Optional pre-selected direction.
 * @param focusModuleKind Optional module kind to pre-select.
 * @param profilePrefs Profile prefs passed to the screen.
 * @param onProfilePrefsChanged Hook to persist the profile prefs the host
 *   receives via ModuleManagementUiCommand.PersistProfilePrefs.
 * @param onDismiss Callback fired on ModuleManagementUiCommand.Dismiss.
 */
@Composable
fun ModuleManagementHost(
    dependencies: ModuleManagementDependencies,
    hostSize: IntSize,
    initialDirection: ModuleManagementDirection? = null,
    focusModuleKind: ModuleKind? = null,
    profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies: a new dependencies object yields a new ViewModel, which re-fires
    // Open, restarts command collection and pairs a Close with a fresh Shown.
    val viewModel = remember(dependencies) { dependencies.viewModel() }

    // Fire Open exactly once per (viewModel, direction, focus) tuple, during
    // composition rather than in a LaunchedEffect.
    remember(viewModel, initialDirection, focusModuleKind) {
        // Sent while composing, so Open reaches the ViewModel before Shown and the first
        // ProfilePrefsChanged, which only run after the composition is applied. profilePrefs is
        // not a key; later pref changes go through ProfilePrefsChanged instead.
        viewModel.onEvent(
            ModuleManagementUiEvent.Open(
                initialDirection = initialDirection,
                focusModuleKind = focusModuleKind,
                profilePrefs = profilePrefs,
            ),
        )
    }
    val state by viewModel.state.collectAsState()

    // Forward upstream profile-prefs changes to the ViewModel.
    LaunchedEffect(profilePrefs) {
        // Also runs on first composition, so ProfilePrefsChanged follows Open with the same,
        // possibly null, prefs.
        viewModel.onEvent(ModuleManagementUiEvent.ProfilePrefsChanged(profilePrefs))
    }

    LaunchedEffect(viewModel) {
        // Commands are handled one at a time; the suspending getString for a share delays every
        // later command. Collection stops when the host leaves composition or the ViewModel
        // changes.
        viewModel.commands.collect { command ->
            when (command) {
                is ModuleManagementUiCommand.PersistProfilePrefs ->
                    onProfilePrefsChanged(command.content)
                ModuleManagementUiCommand.RestartApp -> dependencies.appRestarter.restart()
                ModuleManagementUiCommand.Dismiss -> onDismiss()
                is ModuleManagementUiCommand.ShareModuleArchive -> {
                    // Open the generic share sheet for the module's ZIP archive.
                    val title = getString(
                        Res.string.module_management_share_module_title,
                        command.abbreviation,
                    )
                    try {
                        dependencies.textShare.shareLocalFile(
                            title,
                            "",
                            command.absolutePath,
                            command.fileName,
                            "application/zip",
                            title,
                        )
                    } finally {
                        // Tell the ViewModel the archive was handed off, even if sharing failed.
                        viewModel.onEvent(ModuleManagementUiEvent.ModuleShareArchiveHandedOff)
                    }
                }
            }
        }
    }

    DisposableEffect(viewModel) {
        viewModel.onEvent(ModuleManagementUiEvent.Shown)
        // Close is sent to the ViewModel before the host's window-closed hook runs.
        onDispose {
            viewModel.onEvent(ModuleManagementUiEvent.Close)
            dependencies.onModulesWindowClosed()
        }
    }

    // The language display-name provider is taken from the dependencies and
    // passed to the screen directly.
    val languageDisplayNameProvider = dependencies.languageDisplayNameProvider

    ModuleManagementScreen(
        hostSize = hostSize,
        state = state,
        profilePrefs = profilePrefs,
        languageDisplayNameProvider = languageDisplayNameProvider,
        onEvent = viewModel::onEvent,
        dependencies = dependencies,
        onProfilePrefsChanged = onProfilePrefsChanged,
    )
}
