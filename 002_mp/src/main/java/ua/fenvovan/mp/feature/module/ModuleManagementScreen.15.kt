package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_additional_status
import ua.fenvovan.mp.shared.generated.resources.module_management_available_status
import ua.fenvovan.mp.shared.generated.resources.module_management_deleting_on_restart_status
import ua.fenvovan.mp.shared.generated.resources.module_management_deleting_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_downloading_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_status_suffix
import ua.fenvovan.mp.shared.generated.resources.module_management_failed_status
import ua.fenvovan.mp.shared.generated.resources.module_management_installed_status
import ua.fenvovan.mp.shared.generated.resources.module_management_installing_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_preparing_download_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_recommended_status
import ua.fenvovan.mp.shared.generated.resources.module_management_staging_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_unavailable_status
import ua.fenvovan.mp.shared.generated.resources.module_management_unzipping_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_update_available_status
import ua.fenvovan.mp.shared.generated.resources.module_management_updating_on_restart_status

// Resolves all status and progress labels and delegates to the model-level status text builder.
@Composable
private fun ModuleManagementItem.statusText(
    operation: ModuleManagementOperation? = null,
): String {
    // All sixteen labels are Strings passed by position, so their order must match the builder's
    // parameter order. Swapping two would compile and silently show the wrong label.
    val s = statusText(operation, stringResource(Res.string.module_management_installed_status), stringResource(Res.string.module_management_additional_status), stringResource(Res.string.module_management_update_available_status), stringResource(Res.string.module_management_available_status), stringResource(Res.string.module_management_unavailable_status), stringResource(Res.string.module_management_failed_status), stringResource(Res.string.module_management_deleting_on_restart_status), stringResource(Res.string.module_management_updating_on_restart_status), stringResource(Res.string.module_management_preparing_download_progress), stringResource(Res.string.module_management_downloading_progress), stringResource(Res.string.module_management_unzipping_progress), stringResource(Res.string.module_management_installing_progress), stringResource(Res.string.module_management_staging_progress), stringResource(Res.string.module_management_deleting_progress), stringResource(Res.string.module_management_recommended_status), stringResource(Res.string.module_management_extra_status_suffix))
    return s
}

/**
 * Shows a centred message with an optional linear progress bar below it.
 */
@Composable
private fun ModuleManagementLoadingMessage(
    message: String,
    progressFraction: Float?,
    progressVisible: Boolean = true,
) {
    val style = interfaceStyleColors()
    // Uses the same full-width space2xl padding as the spinner, so swapping one for the other
    // keeps the layout the same.
    Column(
        modifier = Modifier.fillMaxWidth().padding(UiDimensions.space2xl),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = style.ancillaryText, style = MaterialTheme.typography.bodyMedium)
        // With progressVisible false only the message is drawn and progressFraction is ignored.
        if (progressVisible) {
            // progressFraction is passed through as is, including null.
            ModuleManagementLinearProgress(progressFraction)
        }
    }
}

@Composable
private fun ModuleManagementIndeterminateSpinner() {
    val style = interfaceStyleColors()
    Box(
        modifier = Modifier.fillMaxWidth().padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        // Sized to iconButtonSize and coloured with primaryActionBackground.
        CircularProgressIndicator(
            modifier = Modifier.size(UiDimensions.iconButtonSize),
            color = style.primaryActionBackground,
        )
    }
}
