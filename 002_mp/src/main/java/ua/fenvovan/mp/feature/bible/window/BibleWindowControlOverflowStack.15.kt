package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_all_windows
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_this_window_only

private fun Modifier.moduleFeaturesCheckboxSemantics(description: String): Modifier =
    semantics {
        contentDescription = description
    }

private fun setScopeRowExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

// Choosing a scope always closes the menu; the callback fires only when the scope actually changes.
@Composable
private fun ColumnScope.bibleWindowMenuScopeRowContent(
    forThisWindowOnly: Boolean,
    colors: InterfaceStyleColors,
    onScopeChanged: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
) {
    BibleWindowMenuDropdownItem(
        label = stringResource(Res.string.bible_window_menu_scope_all_windows),
        selected = !forThisWindowOnly,
        colors = colors,
        onClick = {
            setScopeRowExpanded(expanded, false)
            if (forThisWindowOnly) {
                // false means the scope becomes all windows; true, at the other item, means this
                // window only.
                onScopeChanged(false)
            }
        },
    )
    BibleWindowMenuDropdownItem(
        label = stringResource(Res.string.bible_window_menu_scope_this_window_only),
        selected = forThisWindowOnly,
        colors = colors,
        onClick = {
            setScopeRowExpanded(expanded, false)
            if (!forThisWindowOnly) {
                onScopeChanged(true)
            }
        },
    )
}

@Composable
private fun dropdownItemLabel(selected: Boolean, colors: InterfaceStyleColors, label: String) {
    // Both states use the same foreground color, so the heavier font weight is the only visual
    // sign of the selected item.
    Text(
        text = label,
        color = colors.foreground,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

private fun Modifier.switchRowSemantics(checked: Boolean): Modifier =
    semantics {
        // Role.Switch makes accessibility services announce the row as a switch alongside its
        // on/off state.
        role = Role.Switch
        // ToggleableState(Boolean) yields only On or Off, never Indeterminate, so a switch row can
        // never be announced as partially checked.
        toggleableState = ToggleableState(checked)
    }
