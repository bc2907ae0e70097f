package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.module_management_refresh_registry
import ua.fenvovan.mp.shared.generated.resources.module_management_registry_refresh_error_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_registry_refresh_progress_cd

@Composable
private fun ModuleManagementRegistryRefreshControlButton(
    control: ModuleManagementRegistryRefreshControl,
    onApplyPending: () -> Unit,
    onShowError: () -> Unit,
) {
    // This branches on every state, so a new state value needs its own branch here.
    when (control) {
        // Emits nothing, so the control takes no space while hidden.
        ModuleManagementRegistryRefreshControl.HIDDEN -> Unit

        ModuleManagementRegistryRefreshControl.PROGRESSING -> {
            // Disabled refresh icon with a small spinner overlaid in the top-end corner.
            Box(
                modifier = Modifier.size(UiDimensions.iconButtonSize),
                contentAlignment = Alignment.Center,
            ) {
                // Kept disabled with a no-op click so taps during a refresh do nothing, while the
                // progress description is still announced.
                ModuleManagementIconButton(
                    imageVector = FenvoVanIcons.cached,
                    contentDescription = stringResource(Res.string.module_management_registry_refresh_progress_cd),
                    enabled = false,
                    onClick = {},
                )

                // Declared after the button so it draws on top of it; its TopEnd alignment
                // overrides the Box's Center alignment.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(UiDimensions.spaceMd),
                    color = interfaceStyleColors().primaryActionBackground,
                    strokeWidth = 1.5.dp,
                )
            }
        }

        ModuleManagementRegistryRefreshControl.READY -> {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.cached,
                contentDescription = stringResource(Res.string.module_management_refresh_registry),
                onClick = onApplyPending,
            )
        }

        // Tapping here opens the error instead of retrying the refresh.
        ModuleManagementRegistryRefreshControl.FAILED -> {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.errorAlert,
                contentDescription = stringResource(Res.string.module_management_registry_refresh_error_cd),
                tint = interfaceStyleColors().destructiveActionBackground,
                onClick = onShowError,
            )
        }
    }
}

// region Dialogs

@Composable
private fun ModuleRestartPrompt(
    state: ModuleManagementState,
    onEvent: (ModuleManagementUiEvent) -> Unit,
) {
    // Restart and dismiss are both sent as events through onEvent rather than handled here.
    ModuleRestartDialog(
        restartAvailable = state.restartAvailable,
        onRestart = { onEvent(ModuleManagementUiEvent.RestartApp) },
        onDismiss = { onEvent(ModuleManagementUiEvent.DismissRestartPrompt) },
    )
}

@Composable
private fun RegistryRefreshErrorDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    // Dismissing by back or outside tap and pressing Close both call onDismiss, so they behave the
    // same.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppTextButton(
                label = stringResource(Res.string.dialog_close),
                onClick = onDismiss,
            )
        },
        title = { DialogTitle(stringResource(Res.string.module_management_refresh_registry)) },
        text = { Text(text = message) },
    )
}

// endregion
