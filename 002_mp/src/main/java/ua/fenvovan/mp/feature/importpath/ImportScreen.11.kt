package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.state.ToggleableState
import ua.fenvovan.mp.domain.importpath.ImportCandidate

// Builds the confirm list: the source files (if any), then a header per kind followed,
// when expanded, by its candidates and its nested groups.
internal fun LazyListScope.importConfirmBodyContent(
    sourceFileNames: List<String>,
    groupedCandidates: List<ImportCandidateGroup>,
    selectedTargetPaths: Set<String>,
    onEvent: (ImportUiEvent) -> Unit,
    collapsedKinds: MutableState<Set<ImportKind>>,
    toggleExpanded: (ImportKind) -> Unit
) {
    // No source-files row is emitted for an empty list.
    if (sourceFileNames.isNotEmpty()) {
        item(key = "source-files") {
            importConfirmBodySourceFilesItem(sourceFileNames)
        }
    }
    groupedCandidates.forEach { group ->
        val isExpanded = group.kind !in collapsedKinds.value
        item(key = "header-${group.kind.name}") {
            importConfirmBodyGroupItem(group, isExpanded, selectedTargetPaths, toggleExpanded, onEvent)
        }
        // When the parent is collapsed, its nested groups are skipped entirely, whatever their own
        // collapse state.
        if (isExpanded) {
            importConfirmItems(group, selectedTargetPaths, onEvent, false)
            group.nestedGroups.forEach { child ->
                val childExpanded = child.kind !in collapsedKinds.value
                // The parent kind is part of the key, so a nested header never clashes with a
                // top-level header of the same kind.
                item(key = "header-${group.kind.name}-${child.kind.name}") {
                    ImportConfirmGroupHeader(
                        group = child,
                        expanded = childExpanded,
                        selectedTargetPaths = selectedTargetPaths,
                        onToggleExpanded = remember(toggleExpanded, child) { { toggleExpanded(child.kind) } },
                        onToggleKind = remember(onEvent, child) { { onEvent(ImportUiEvent.ToggleKind(child.kind)) } },
                        nested = true
                    )
                }
                if (childExpanded) {
                    importConfirmItems(child, selectedTargetPaths, onEvent, true)
                }
            }
        }
    }
}

// Keys must be unique across the whole LazyColumn; the kind, index, display path and
// target path together keep them distinct.
internal fun importConfirmItemsKey(group: ImportCandidateGroup, index: Int, candidate: ImportCandidate): Any =
    "${group.kind.name}:$index:${candidate.displayRelativePath}:${candidate.targetPath}"

@Composable
internal fun ImportConfirmGroupHeaderContent(
    group: ImportCandidateGroup,
    selectedTargetPaths: Set<String>,
    onToggleKind: () -> Unit
) {
    TriStateCheckbox(
        state = when (group.selectionState(selectedTargetPaths)) {
            ImportGroupSelection.ALL -> ToggleableState.On
            ImportGroupSelection.PARTIAL -> ToggleableState.Indeterminate
            ImportGroupSelection.NONE -> ToggleableState.Off
        },
        onClick = onToggleKind
    )
}

@Composable
private fun ImportConfirmItemRowCheckbox(
    checked: Boolean
) {
    // onCheckedChange is null: the checkbox only shows the state, the row handles toggling.
    Checkbox(
        checked = checked,
        onCheckedChange = null
    )
}
