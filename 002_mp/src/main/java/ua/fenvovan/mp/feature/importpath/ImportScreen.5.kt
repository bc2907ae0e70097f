package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_status_add
import ua.fenvovan.mp.shared.generated.resources.import_status_update

@Composable
private fun ImportConfirmGroupHeader(group: ImportCandidateGroup, expanded: Boolean, selectedTargetPaths: Set<String>, onToggleExpanded: () -> Unit, onToggleKind: () -> Unit, nested: Boolean = false) {
    val existingCount = group.items.count { it.exists }
    val newCount = group.items.size - existingCount
    val status = when {
        // Unsupported kinds get no status, so the title skips the ". status" part.
        !group.kind.isSupported() -> ""
        // A mixed group shows both labels; for example, 2 existing and 3 new items give the add
        // and update labels joined by a slash.
        existingCount > 0 && newCount > 0 -> "${stringResource(Res.string.import_status_add)} / ${stringResource(Res.string.import_status_update)}"
        existingCount > 0 -> stringResource(Res.string.import_status_update)
        else -> stringResource(Res.string.import_status_add)
    }
    val title = buildString {
        append(stringResource(titleResource(group.kind)))
        if (status.isNotEmpty()) append(". ", status)
        append(" (", group.items.size, ")")
    }
    // Nested groups are indented from the start edge
    Row(
        Modifier.fillMaxWidth().padding(dialogListItemPadding()).padding(start = if (nested) UiDimensions.spaceXl else 0.dp),
        Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        Alignment.CenterVertically
    ) {
        // The checkbox appears only for supported kinds with at least one selectable item;
        // otherwise the header shows just the title.
        if (group.kind.isSupported() && group.selectableItems.isNotEmpty()) {
            // Dropping the minimum interactive size stops the checkbox from padding itself out and
            // making the header row taller.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                val targetPaths = group.selectableItems.map { it.targetPath }.toSet()
                StatusCheckbox(
                    checked = { targetPaths.all { it in selectedTargetPaths } },
                    onToggle = onToggleKind
                )
            }
        }
        CollapsibleGroupHeaderRow(title, expanded, onToggleExpanded, Modifier.weight(1f), MaterialTheme.typography.titleSmall)
    }
}
