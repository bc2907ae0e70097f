package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.feature.bible.markup.editor.RemarkSelectionEditMenu
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_by_double_tap
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_by_long_touch
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_menu_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_menu_only

@Composable
internal fun remarkEditingTriggerBody(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val menuSupported = RemarkSelectionEditMenu.isSupported()
    // The radio rows compare against the mode returned by effectiveStartMode, not the stored
    // preference, so the checked row can differ from what is saved.
    val effectiveMode =
        RemarkSelectionEditMenu.effectiveStartMode(
            profilePrefs.bible.remarkEditing.startMode,
        )
    val selectionOptions =
        buildList {
            add(
                BibleRemarkEditingStartMode.LONG_TOUCH to
                    Res.string.workspace_settings_remark_editing_by_long_touch,
            )
            add(
                BibleRemarkEditingStartMode.DOUBLE_TAP to
                    Res.string.workspace_settings_remark_editing_by_double_tap,
            )
            // MENU_ONLY is offered only when the selection edit menu is supported; the add order
            // fixes the row order.
            if (menuSupported) {
                add(
                    BibleRemarkEditingStartMode.MENU_ONLY to
                        Res.string.workspace_settings_remark_editing_menu_only,
                )
            }
        }
    // Each row only reports the chosen mode through onEvent; the checked state changes when
    // profilePrefs comes back updated.
    selectionOptions.forEach { (mode, label) ->
        SettingsRadioRow(
            selected = effectiveMode == mode,
            label = stringResource(label),
            onClick = { onEvent(WorkspaceSettingsUiEvent.RemarkEditingStartModeChanged(mode)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        )
    }
    // The ancillary note appears exactly when the MENU_ONLY row does, since both test the same
    // flag.
    if (menuSupported) {
        Text(
            text = stringResource(Res.string.workspace_settings_remark_editing_menu_ancillary),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private fun recognizeModuleAbbreviationsChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.RecognizeModuleAbbreviationsInReferencesChanged(checked))
}

private fun autoHyperlinkReferencesChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.AutoHyperlinkBibleReferencesAsYouTypeChanged(checked))
}

@Composable
private fun versificationItemText(item: String) =
    item
@Composable
internal fun bibleWordActionLabel(action: BibleWordAction) =
    stringResource(action.labelRes())
@Composable
internal fun horizontalSwipeActionLabel(action: HorizontalSwipeAction) =
    stringResource(action.labelRes())

private fun bibleWordActionSelected(
    enabled: Boolean,
    onActionSelected: (BibleWordAction) -> Unit,
    action: BibleWordAction,
) {
    // When disabled, the pick is dropped and the callback is never called.
    if (enabled) onActionSelected(action)
}

private fun horizontalSwipeActionSelected(
    enabled: Boolean,
    onActionSelected: (HorizontalSwipeAction) -> Unit,
    action: HorizontalSwipeAction,
) {
    // When disabled, the pick is dropped and the callback is never called.
    if (enabled) onActionSelected(action)
}

/** Selected-value button label for a quarter-tap action. */
@Composable
private fun RowScope.ScreenQuarterButtonLabel(action: ScreenQuarterTapAction, isEnabled: Boolean, colors: InterfaceStyleColors) {
    // A disabled selector keeps its label but draws it in the ancillary text color.
    Text(stringResource(action.labelRes()),
        style = MaterialTheme.typography.bodyLarge,
        color = if (isEnabled) colors.foreground else colors.ancillaryText, textAlign = TextAlign.Center)
}

/** Dropdown row text for a quarter-tap action. */
@Composable
private fun ScreenQuarterOptionText(option: ScreenQuarterTapAction, colors: InterfaceStyleColors) {
    Text(stringResource(option.labelRes()), style = rememberInterfaceSearchTextStyle(),
        color = colors.foreground)
}

/**
 * Dropdown items for choosing a quarter-tap action; picking one closes the menu.
 */
@Composable
private fun ColumnScope.ScreenQuarterMenuItems(action: ScreenQuarterTapAction, onActionSelected: (ScreenQuarterTapAction) -> Unit,
                                               menuExpanded: MutableState<Boolean>, colors: InterfaceStyleColors) {
    // One item per enum entry, in declaration order; the current action is marked selected, and a
    // click reports the option before closing the menu.
    ScreenQuarterTapAction.entries.forEach { option ->
        InterfaceComboBoxMenuItem(selected = option == action, onClick = {
            onActionSelected(option)
            screenQuarterSetMenuExpanded(menuExpanded, false)
        }, expanded = screenQuarterMenuExpanded(menuExpanded)) {
            ScreenQuarterOptionText(option, colors)
        }
    }
}

/**
 * The width arrives in pixels from layout and is stored in Dp, e.g. 300 px at density 2.0 gives
 * 150 dp.
 */
private fun screenQuarterAnchorWidthChanged(density: androidx.compose.ui.unit.Density, anchorWidth: MutableState<Dp>, size: IntSize) {
    setScreenQuarterAnchorWidth(anchorWidth, with(density) { size.width.toDp() })
}
