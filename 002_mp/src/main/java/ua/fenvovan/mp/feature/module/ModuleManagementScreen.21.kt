package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogDeleteIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogBackHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_action_new
import ua.fenvovan.mp.shared.generated.resources.dialog_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_back
import ua.fenvovan.mp.shared.generated.resources.module_management_close_cd

// Title bar of the module management screen, with its back, refresh, menu, selection and close controls.
@Composable
private fun ModuleManagementTitleContent(
    title: String,
    registryRefreshControl: ModuleManagementRegistryRefreshControl,
    onRegistryRefresh: () -> Unit,
    onRegistryRefreshError: () -> Unit,
    showModulesMenus: Boolean,
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onDismiss: () -> Unit,
    backgroundColor: State<Color>,
    contentColor: State<Color>,
    leadingBack: (() -> Unit)? = null,
    showExtraRegistryChrome: Boolean = false,
    extraRegistriesRefreshing: Boolean = false,
    extraSelectionMode: Boolean = false,
    extraRegistrySelectionCount: Int = 0,
    onAddExtraRegistry: () -> Unit = {},
    onDeleteSelectedExtraRegistries: () -> Unit = {},
    restartAvailable: Boolean = false,
    onRestartApp: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor.value)
            .padding(
                if (leadingBack != null) {
                    // Header padding depends on whether a back button leads the row; the title
                    // padding below uses the same check, so both must change together.
                    dialogBackHeaderPadding()
                } else {
                    dialogTitleHeaderPadding()
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingBack != null) {
            TaskDialogBackIconButton(
                onClick = leadingBack,
                modifier = Modifier.padding(end = UiDimensions.spaceMd),
                contentDescription =
                    stringResource(
                        if (extraSelectionMode) {
                            // While selecting, the back button leaves selection mode, so its
                            // description says so instead of plain back.
                            Res.string.dialog_exit_selection_cd
                        } else {
                            Res.string.module_management_back
                        },
                    ),
                tint = contentColor.value,
            )
        }
        // Weight 1 lets the title take all leftover width, pushing every control to the end; long
        // titles are cut to one line with an ellipsis.
        Text(
            text = title,
            modifier =
                dialogHeaderTitlePadding(
                    modifier = Modifier.weight(1f),
                    hasLeadingBack = leadingBack != null,
                ),
            color = contentColor.value,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = taskDialogTitleTextStyle(),
        )
        // The registry refresh control is shown in every mode, including selection.
        ModuleManagementRegistryRefreshControlButton(
            control = registryRefreshControl,
            onApplyPending = onRegistryRefresh,
            onShowError = onRegistryRefreshError,
        )
        if (showModulesMenus) {
            ModuleManagementOverflowMenu(
                clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
                availabilityFilter = availabilityFilter,
                addedUpdatedOnly = addedUpdatedOnly,
                availableOnly = availableOnly,
                fromExtraRegistriesOnly = fromExtraRegistriesOnly,
                onUpdateModulesList = onUpdateModulesList,
                onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
                onClearAllUpdateHighlights = onClearAllUpdateHighlights,
                onAvailabilityFilterSelected = onAvailabilityFilterSelected,
                onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
                onToggleAvailableOnly = onToggleAvailableOnly,
                onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
            )
        }
        // The spinner needs all three conditions: extra-registry chrome visible, a refresh
        // running, and no selection in progress.
        if (showExtraRegistryChrome && extraRegistriesRefreshing && !extraSelectionMode) {
            // The box matches the icon button size so the smaller spinner occupies the same slot
            // width as the neighbouring buttons.
            Box(
                modifier = Modifier.size(UiDimensions.iconButtonSize),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(UiDimensions.spaceLg),
                    color = contentColor.value,
                    strokeWidth = 2.dp,
                )
            }
        }
        // In selection mode the count and delete button take the place of the add button, and the
        // spinner, restart and close controls are hidden, so the only exit left is the leading
        // back button.
        if (extraSelectionMode) {
            Text(
                text = extraRegistrySelectionCount.toString(),
                modifier = Modifier.padding(end = UiDimensions.dialogHeaderTitleHorizontalInset),
                color = contentColor.value,
                style = MaterialTheme.typography.bodySmall,
            )
            // At zero selected only the count "0" shows; delete appears once at least one registry
            // is picked.
            if (extraRegistrySelectionCount > 0) {
                TaskDialogDeleteIconButton(
                    onClick = onDeleteSelectedExtraRegistries,
                    tint = contentColor.value,
                )
            }
        } else if (showExtraRegistryChrome) {
            SquareIconButton(
                onClick = onAddExtraRegistry,
                icon = FenvoVanIcons.add,
                contentDescription = stringResource(Res.string.dialog_action_new),
                tint = contentColor.value,
            )
        }
        // Restart is offered only when available and never during selection.
        if (restartAvailable && !extraSelectionMode) {
            ModuleManagementHeaderRestartControl(onRestart = onRestartApp)
        }
        // Close is suppressed during selection so dismissing the screen cannot happen while
        // registries are selected.
        if (!extraSelectionMode) {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.module_management_close_cd),
                onClick = onDismiss,
            )
        }
    }
}
