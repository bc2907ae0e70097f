package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_all_windows
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_this_window_only

// Row showing the selected scope, with a dropdown to change it.
@Composable
private fun BibleWindowMenuScopeRow(
    forThisWindowOnly: Boolean,
    colors: InterfaceStyleColors,
    onScopeChanged: (Boolean) -> Unit,
    onExpandedChanged: (Boolean) -> Unit,
) {
    // Plain remember, so the menu starts closed again after the state is recreated. The content
    // below receives the state holder itself, not just its value.
    val expanded = remember { mutableStateOf(false) }
    // Keyed on the value, so each change cancels the previous run. Reopening within that frame
    // drops the pending collapse report, and the callback never sees false then true back to back.
    // Opening is reported at once. The first composition also reports false, one frame later.
    LaunchedEffect(expanded.value) {
        // On collapse, wait one frame before reporting the change.
        if (!expanded.value) {
            withFrameNanos {}
        }
        onExpandedChanged(expanded.value)
    }

    val scopeLabel = if (forThisWindowOnly) {
        stringResource(Res.string.bible_window_menu_scope_this_window_only)
    } else {
        stringResource(Res.string.bible_window_menu_scope_all_windows)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MenuRowMinHeight)
            .padding(horizontal = MenuRowHorizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .nonFocusableClickable { expanded.value = true }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the label take the spare width, which keeps the icon at the end
                // of the row.
                Text(
                    text = scopeLabel,
                    modifier = Modifier.weight(1f),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    imageVector = FenvoVanIcons.expandMore,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize),
                    tint = colors.ancillaryText,
                )
            }
            // The menu shares the Box with the clickable row, so it opens from that row.
            InterfaceDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                BibleWindowMenuScopeRowContent(
                    forThisWindowOnly = forThisWindowOnly,
                    colors = colors,
                    onScopeChanged = onScopeChanged,
                    expanded = expanded,
                    scope = this,
                )
            }
        }
    }
}
