/*
 * Hosts the profiles screen: it builds one view model per dependencies object, renders its state
 * through ProfilesScreen and sends user events back to it. One-shot commands from the view model
 * are collected and turned into the caller's callbacks, a file pick, or a share request. A share
 * is first stored in pendingShare so the subject and body strings can be resolved in composition
 * before the share call runs.
 */
package ua.fenvovan.mp.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.di.ProfilesFeatureDependencies
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.profiles_share_body
import ua.fenvovan.mp.shared.generated.resources.profiles_share_subject

@Composable
fun ProfilesHost(
    dependencies: ProfilesFeatureDependencies,
    hostSize: IntSize,
    activeProfilePath: String,
    onSwitchProfile: (String) -> Unit,
    onReloadWorkspace: () -> Unit,
    onActiveProfileDeviceSettings: (ProfileDeviceSettingsAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val uiState by viewModel.state.collectAsState()
    var pendingShare by remember { mutableStateOf<ProfilesUiCommand.ShareProfile?>(null) }

    // Sends Open again whenever the active profile path or file-picker availability changes, so
    // the view model is reopened with the current values.
    LaunchedEffect(activeProfilePath, dependencies.filePicker.available) {
        viewModel.onEvent(ProfilesUiEvent.Open(activeProfilePath, dependencies.filePicker.available))
    }
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is ProfilesUiCommand.SwitchProfile -> onSwitchProfile(command.path)
                ProfilesUiCommand.ReloadWorkspace -> onReloadWorkspace()
                is ProfilesUiCommand.ActiveProfileDeviceSettings -> onActiveProfileDeviceSettings(command.action)
                is ProfilesUiCommand.ShareProfile -> pendingShare = command
                // The picked files go back into the view model as an ImportFiles event rather than
                // out to the caller.
                ProfilesUiCommand.PickImportFiles -> viewModel.onEvent(ProfilesUiEvent.ImportFiles(dependencies.filePicker.pickFiles()))
                ProfilesUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Holds at most one share at a time; a newer command replaces it and restarts the effect keyed
    // on it, and clearing it after the call removes the effect.
    pendingShare?.let { command ->
        val subject = stringResource(Res.string.profiles_share_subject, command.displayName)
        val body = stringResource(Res.string.profiles_share_body, command.displayName)
        LaunchedEffect(command) {
            dependencies.textShare.shareWithAttachment(subject, body, ShareAttachment(command.fileName, "application/json", command.bytes))
            pendingShare = null
        }
    }
    ProfilesScreen(
        hostSize = hostSize,
        state = uiState,
        onEvent = viewModel::onEvent,
    )
}
