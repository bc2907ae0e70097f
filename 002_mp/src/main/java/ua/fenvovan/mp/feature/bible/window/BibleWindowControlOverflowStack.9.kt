package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.control.settingsRowLabelColor
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

@Composable
private fun BibleWindowMenuDropdownItem(
    label: String,
    selected: Boolean,
    colors: InterfaceStyleColors,
    onClick: () -> Unit
) {
    // The same selected flag drives both the item and its content.
    InterfaceDropdownCheckableMenuItem(
        selected = selected,
        onClick = onClick,
        text = { BibleWindowMenuDropdownItemContent(label = label, selected = selected, colors = colors) }
    )
}

@Composable
private fun BibleWindowMenuSwitchRow(
    label: String,
    checked: Boolean,
    colors: InterfaceStyleColors,
    nested: Boolean = false,
    bold: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MenuRowMinHeight)
            .then(
                // A long-click handler switches the row to a combined clickable.
                if (onLongClick != null) {
                    Modifier.nonFocusableCombinedClickable(onLongClick = onLongClick, onClick = onClick)
                } else {
                    Modifier.nonFocusableClickable(onClick = onClick)
                }
            )
            .semantics(mergeDescendants = true) {
                BibleWindowMenuSwitchRowSemantics(
                    checked = checked,
                    semantics = this
                )
            }
            .padding(
                start = if (nested) MenuNestedStartPadding else MenuRowStartPadding,
                top = 0.dp,
                end = MenuRowHorizontalPadding,
                bottom = 0.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MenuLabelTrailingGap)
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = settingsRowLabelColor(true, checked),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        )
        // The row's own clickable carries onClick; nothing here hands onClick to the switch.
        SettingsSwitch(checked, null)
    }
}

/**
 * Hiding annotations drops all four submenu ids at once. Otherwise the same ids always come back
 * in this fixed order.
 */
fun visibleAnnotationSubmenuIds(
    shownFeatures: BibleShownFeatures
): List<String> =
    if (!shownFeatures.showAnnotations) {
        emptyList()
    } else {
        listOf(
            "annotation_background",
            "annotation_categories",
            "annotation_comments",
            "active_annotation_category_only"
        )
    }
