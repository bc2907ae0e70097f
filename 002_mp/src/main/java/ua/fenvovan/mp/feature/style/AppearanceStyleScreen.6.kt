package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_night_mode
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd

/**
 * Reads the State when called rather than when captured, so the newest callback is used even if
 * the caller later passes a different one.
 */
private fun currentOnEditViewChangedOf(
    currentOnEditViewChanged: State<(AppearanceStyleEditView) -> Unit>
): (AppearanceStyleEditView) -> Unit = currentOnEditViewChanged.value

/**
 * Tells whether the selection has already been revealed on entry, so it is revealed only once.
 */
private fun didRevealSelectionOnEntry(didRevealSelectionOnEntry: MutableState<Boolean>): Boolean =
    didRevealSelectionOnEntry.value

private fun setDidRevealSelectionOnEntry(
    didRevealSelectionOnEntry: MutableState<Boolean>,
    revealed: Boolean,
) {
    didRevealSelectionOnEntry.value = revealed
}

/**
 * No-op handler for edit view changes that need no reaction.
 */
private fun ignoreEditView(@Suppress("UNUSED_PARAMETER") it: AppearanceStyleEditView) = Unit

// Reports the current edit page, the expanded group keys and the scroll position.
private fun notifyEditViewChanged(
    expandedGroups: Map<String, Boolean>,
    editScrollState: ScrollState,
    currentOnEditViewChanged: State<(AppearanceStyleEditView) -> Unit>,
    currentEditPage: State<AppearanceStyleEditPage>,
) {
    // Only groups mapped to true are reported, so {"a"=true, "b"=false} gives expandedGroupKeys
    // {"a"}. The page is sent as its enum name.
    currentOnEditViewChangedOf(currentOnEditViewChanged)(
        AppearanceStyleEditView(
            page = currentEditPageOf(currentEditPage).name,
            expandedGroupKeys = expandedGroups.filterValues { it }.keys.toSet(),
            scrollValue = editScrollState.value,
        )
    )
}

@Composable
private fun screenBody(
    state: AppearanceStyleState,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    saveActionLabel: String,
) {
    // Selection mode shows the style picker header, and edit mode shows a save and cancel header.
    when (state.screen) {
        AppearanceStyleScreenMode.SELECTION -> {
            AppearanceStyleSelectionHeader(
                selectedEntry = state.selectedEntry,
                isLoading = state.isLoading,
                previewUseNightMode = state.previewUseNightMode,
                selectEnabled = state.selectEnabled,
                onCancel = { onEvent(AppearanceStyleUiEvent.RequestCloseDialog) },
                onSelect = { onEvent(AppearanceStyleUiEvent.ConfirmSelection) },
                onPreviewUseNightModeChanged = { onEvent(AppearanceStyleUiEvent.PreviewUseNightModeChanged(it)) },
                onOverflowAction = { onEvent(AppearanceStyleUiEvent.OverflowAction(it)) },
            )
        }

        AppearanceStyleScreenMode.EDIT -> {
            val interfaceStyleColors = interfaceStyleColors()
            val nightModeTitle = stringResource(Res.string.bible_window_control_button_night_mode)
            TaskDialogConfirmCancelHeader(
                title = stringResource(Res.string.appearance_style_dialog_title),
                onSave = { onEvent(AppearanceStyleUiEvent.SaveEditsAndReturnToSelection) },
                onCancel = { onEvent(AppearanceStyleUiEvent.RequestLeaveEditScreen) },
                saveEnabled = state.saveEnabled,
                saveContentDescription = saveActionLabel,
                saveLabel = saveActionLabel,
                cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
            ) {
                SquareIconButton(
                    icon = FenvoVanIcons.nightMode,
                    contentDescription = nightModeTitle,
                    onClick = { onEvent(AppearanceStyleUiEvent.PreviewUseNightModeChanged(!state.previewUseNightMode)) },
                    tint = if (state.previewUseNightMode) interfaceStyleColors.primaryActionBackground else interfaceStyleColors.foreground,
                )
            }
        }
    }
}

private fun onEditingStyleNameChanged(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    value: String,
) = onEvent(AppearanceStyleUiEvent.EditingStyleNameChanged(value))

private fun onSelectedEditPageChanged(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    page: AppearanceStyleEditPage,
) = onEvent(AppearanceStyleUiEvent.SelectedEditPageChanged(page))
