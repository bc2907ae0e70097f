package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.domain.importpath.ImportCandidate
import ua.fenvovan.mp.domain.importpath.ImportKind

@Composable
private fun ColumnScope.ImportConfirmBody(
    sourceFileNames: List<String>,
    groupedCandidates: List<ImportCandidateGroup>,
    selectedTargetPaths: Set<String>,
    onEvent: (ImportUiEvent) -> Unit,
) {
    val listState = rememberLazyListState()
    // Every kind starts collapsed whenever the grouping changes.
    val collapsedKinds = remember(groupedCandidates) {
        mutableStateOf(groupedCandidates.map(ImportCandidateGroup::kind).toSet())
    }
    // Re-created only when the grouping resets the state holder. It reads `.value` on each call,
    // so it never toggles against a stale set.
    val toggleExpanded: (ImportKind) -> Unit = remember(collapsedKinds) {
        { kind ->
            collapsedKinds.value = if (kind in collapsedKinds.value) {
                collapsedKinds.value - kind
            } else {
                collapsedKinds.value + kind
            }
        }
    }
    // Weight gives the list the column's remaining, bounded height.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            item(key = "sourceFiles") {
                ImportSourceFilesHeader(sourceFileNames = sourceFileNames)
            }
            groupedCandidates.forEach { group ->
                val isExpanded = group.kind !in collapsedKinds.value
                item(key = group.kind) {
                    ImportCandidateGroupHeader(
                        group = group,
                        selectedTargetPaths = selectedTargetPaths,
                        isExpanded = isExpanded,
                        onToggleExpanded = { toggleExpanded(group.kind) },
                        onEvent = onEvent,
                    )
                }
                // Collapsed groups add only their header, so their rows are not composed.
                if (isExpanded) {
                    importConfirmItems(group, selectedTargetPaths, onEvent, nested = true)
                }
            }
        }
        LazyListScrollBar(listState)
    }
}

private fun LazyListScope.importConfirmItems(
    group: ImportCandidateGroup,
    selectedTargetPaths: Set<String>,
    onEvent: (ImportUiEvent) -> Unit,
    nested: Boolean,
) {
    itemsIndexed(
        items = group.items,
        key = { _, candidate -> "${group.kind.name}/${candidate.targetPath}" },
    ) { _, candidate ->
        val checked = candidate.targetPath in selectedTargetPaths
        ImportConfirmItemRow(
            candidate = candidate,
            checked = checked,
            onToggle = remember(onEvent, candidate) {
                { onEvent(ImportUiEvent.ToggleCandidate(candidate)) }
            },
            nested = nested,
        )
    }
}
