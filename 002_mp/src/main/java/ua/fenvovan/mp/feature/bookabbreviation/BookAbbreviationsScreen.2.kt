package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

// One row of the abbreviation set list: name, optional description and language line,
// selection gestures and the active switch.
@Composable
private fun BookAbbreviationSetListRow(
    item: BookAbbreviationSetListItem,
    languageLine: String,
    selectionMode: Boolean,
    selectedInActionMode: Boolean,
    onEvent: (BookAbbreviationsUiEvent) -> Unit
) {
    val colors = interfaceStyleColors()
    // Whitespace-only descriptions become null, so a description of "  " shows no second line
    // rather than an empty one.
    val description = item.description.trim().ifEmpty { null }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .managedListItemGestures(
                selectionMode = selectionMode,
                onOpen = { onEvent(BookAbbreviationsUiEvent.OpenEditor(item.name)) },
                onToggleInSelection = { onEvent(BookAbbreviationsUiEvent.ToggleInSelection(item.name)) },
                onEnterSelection = { onEvent(BookAbbreviationsUiEvent.EnterSelection(item.name)) }
            )
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .then(
                if (selectedInActionMode) {
                    // Coming before padding, the highlight fills the whole row including its
                    // padding.
                    Modifier.background(colors.selectionBackground)
                } else {
                    // The bare Modifier adds nothing, so unselected rows keep the chain unchanged.
                    Modifier
                }
            )
            .padding(dialogListItemPadding()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all width left after the switch, so long names and
        // descriptions ellipsize instead of pushing the switch off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (description != null) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.ancillaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = languageLine,
                style = MaterialTheme.typography.bodySmall,
                color = colors.ancillaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The switch only reflects item.isActive and reports the new value by name; it shows the
        // change once the item passed in is updated.
        SettingsSwitch(
            checked = item.isActive,
            onCheckedChange = { onEvent(BookAbbreviationsUiEvent.SetActive(item.name, it)) }
        )
    }
}
