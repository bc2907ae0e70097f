package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interface_combo_proceeds_to_label
import ua.fenvovan.mp.shared.generated.resources.interface_combo_searches_label

@Composable
private fun BibleWordActionDropdownRow(
    label: AnnotatedString,
    selectedAction: BibleWordAction,
    onActionSelected: (BibleWordAction) -> Unit,
    enabled: Boolean = true
) {
    val styleColors = interfaceStyleColors()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        // A disabled row dims its label to the ancillary text color, so the whole row reads as
        // inactive.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) styleColors.foreground else styleColors.ancillaryText,
        )
        // The handler is remembered with enabled and onActionSelected as keys. The combo box gets
        // the same lambda across recompositions, and a new one whenever either key changes, so the
        // enabled check inside never reads a stale value.
        InterfaceComboBox(
            value = stringResource(selectedAction.labelRes()),
            items = BibleWordAction.entries.toList(),
            selectedItem = selectedAction,
            itemLabel = { action -> stringResource(action.labelRes()) },
            title = AnnotatedString(stringResource(Res.string.interface_combo_searches_label)),
            enabled = enabled,
            onItemSelected = remember(enabled, onActionSelected) {
                { action: BibleWordAction ->
                    if (enabled) {
                        // Selections are passed on only while enabled is true. One that arrives
                        // while the row is disabled is dropped, even though the combo box is also
                        // given the flag.
                        onActionSelected(action)
                    }
                }
            },
        )
    }
}

@Composable
private fun HorizontalSwipeActionDropdownRow(
    label: AnnotatedString,
    selectedAction: HorizontalSwipeAction,
    enabled: Boolean,
    onActionSelected: (HorizontalSwipeAction) -> Unit,
) {
    val styleColors = interfaceStyleColors()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) styleColors.foreground else styleColors.ancillaryText,
        )
        // Every HorizontalSwipeAction entry is offered, in declaration order. The title uses the
        // proceeds-to label, not the searches label.
        InterfaceComboBox(
            value = stringResource(selectedAction.labelRes()),
            items = HorizontalSwipeAction.entries.toList(),
            selectedItem = selectedAction,
            itemLabel = { action -> stringResource(action.labelRes()) },
            title = AnnotatedString(stringResource(Res.string.interface_combo_proceeds_to_label)),
            enabled = enabled,
            onItemSelected = remember(enabled, onActionSelected) {
                { action: HorizontalSwipeAction ->
                    if (enabled) {
                        // Same enabled gate as the word-action row. A selection made while
                        // disabled never reaches onActionSelected.
                        onActionSelected(action)
                    }
                }
            },
        )
    }
}
