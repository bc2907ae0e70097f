package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_actions_menu_cd
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_download_more
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_edit

// Overflow menu for the Browse tab header — carries the "Download more…" action.
// Kept as its own context so the actions-menu trigger reads the same as the other
// actions menus.
@Composable
private fun BrowseOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onDownloadMore: () -> Unit,
) {
    // The Box holds the trigger button and its dropdown in one parent, so the menu opens from the
    // button's position.
    Box {
        WindowControlTooltipBox(label = stringResource(Res.string.dialog_actions_menu_cd)) {
            IconButton(onClick = { onExpandedChange(true) }) {
                // The icon has no description of its own; the tooltip label above is the only text
                // naming this button.
                Icon(
                    AppIcons.FeatureGlyphs.MoreVert,
                    contentDescription = null,
                    modifier = Modifier.size(AppIcons.Sizes.IconStandard),
                )
            }
        }
        // The menu is controlled by the caller. Dismissing only reports false through
        // onExpandedChange, and the caller must store it for the menu to close.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // The menu is closed before the action runs, so it is already dismissed if the action
            // opens another screen or dialog.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.reading_plans_actions_download_more)) },
                onClick = {
                    onExpandedChange(false)
                    onDownloadMore()
                },
                leadingIcon = {
                    Icon(AppIcons.FeatureGlyphs.Download, contentDescription = null)
                },
            )
        }
    }
}

// Overflow menu pinned to the right of every schedule row — the per-row
// management home. Edit / Delete live here, not on the row itself. Edit is
// shown only when `showEdit` is set.
@Composable
private fun ScheduleOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    showEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Box {
        WindowControlTooltipBox(label = stringResource(Res.string.dialog_actions_menu_cd)) {
            IconButton(onClick = { onExpandedChange(true) }) {
                Icon(
                    AppIcons.FeatureGlyphs.MoreVert,
                    contentDescription = null,
                    modifier = Modifier.size(AppIcons.Sizes.IconStandard),
                )
            }
        }
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // When showEdit is false, the menu holds only Delete.
            if (showEdit) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.reading_plans_actions_edit)) },
                    onClick = {
                        onExpandedChange(false)
                        onEdit()
                    },
                    leadingIcon = {
                        Icon(AppIcons.FeatureGlyphs.Edit, contentDescription = null)
                    },
                )
            }
            // Delete is always offered, so the menu is never empty.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.reading_plans_actions_delete)) },
                onClick = {
                    onExpandedChange(false)
                    onDelete()
                },
                leadingIcon = {
                    Icon(AppIcons.FeatureGlyphs.Delete, contentDescription = null)
                },
            )
        }
    }
}
