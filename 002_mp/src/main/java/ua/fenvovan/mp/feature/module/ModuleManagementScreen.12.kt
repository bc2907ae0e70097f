package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage

// Kind of an operation that finished without error and now waits for an app restart.
private fun ModuleManagementItem.statusIcons(operation: ModuleManagementOperation?): List<ImageVector> {
    val completedRestartOperation = operation
        ?.takeIf { it.errorMessage == null && it.progress?.stage == ModuleDownloadStage.READY_FOR_RESTART }
        ?.kind

    return when {
        // Branch order sets precedence: a pending restart outranks an error, which outranks the
        // local or remote state. Deletion is tested first, so a scheduled deletion wins even when
        // an update is also scheduled.
        scheduledForDeletion || completedRestartOperation == ModuleManagementOperationKind.DELETE -> {
            listOf(FenvoVanIcons.Delete, FenvoVanIcons.Restart)
        }
        // Any other finished operation, such as a download or update, shows as done and awaiting
        // restart.
        scheduledForUpdate || completedRestartOperation != null -> {
            listOf(FenvoVanIcons.DownloadDone, FenvoVanIcons.Restart)
        }
        operation?.errorMessage != null -> {
            listOf(FenvoVanIcons.Exclamation)
        }
        // This must come before the plain locallyPresent branch, or additional modules would never
        // get their own icon.
        locallyPresent && isAdditional -> {
            listOf(FenvoVanIcons.Add)
        }
        locallyPresent -> {
            listOf(FenvoVanIcons.DownloadDone)
        }
        downloadable -> {
            listOf(FenvoVanIcons.Download)
        }
        else -> {
            emptyList()
        }
    }
}

@Composable
private fun ModuleManagementStatusIcons(
    icons: List<ImageVector>,
    contentDescription: String,
) {
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            this.contentDescription = contentDescription
        },
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keeps the row's size when there is no icon to show.
        if (icons.isEmpty()) {
            Box(modifier = Modifier.size(UiDimensions.moduleStatusIconSize))
        }
        icons.forEach { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.moduleStatusIconSize),
                tint = interfaceStyleColors().ancillaryText,
            )
        }
    }
}

@Composable
private fun ModuleManagementStatusText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}
