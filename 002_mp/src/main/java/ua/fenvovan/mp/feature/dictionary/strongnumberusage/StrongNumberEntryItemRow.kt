/*
 * Draws one selectable row for a Strong number entry: a checkbox, its strong number and, when
 * present, its info text. The caller supplies checked, and tapping the row runs a
 * ToggleStrongNumberAction that rewrites the topic string in topicDelegate.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
private fun StrongNumberEntryItemRow(
    checked: Boolean,
    topicDelegate: MutableState<String>,
    item: StrongNumberEntryHistoryItem,
    colors: InterfaceStyleColors,
) {
    // Keyed on topicDelegate and item, so recomposition reuses the action and builds a new one
    // only when either changes.
    val toggleStrongNumber = remember(topicDelegate, item) {
        ToggleStrongNumberAction(
            item = item,
            topicDelegate = topicDelegate,
        )
    }

    // The row takes the click, and Role.Checkbox lets accessibility services treat the whole row
    // as one checkbox.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
            .selectable(
                selected = checked,
                role = Role.Checkbox,
                onClick = toggleStrongNumber,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange null the checkbox only displays checked, leaving taps to the row's
        // selectable handler.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
        )
        Text(
            text = item.strongNumber,
            modifier = Modifier.padding(
                start = UiDimensions.spaceMd,
                end = UiDimensions.spaceSm,
            ),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Blank info is skipped; otherwise weight(1f) gives it the width left after the strong
        // number.
        if (item.info.isNotBlank()) {
            Text(
                text = item.info,
                modifier = Modifier.weight(1f),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
