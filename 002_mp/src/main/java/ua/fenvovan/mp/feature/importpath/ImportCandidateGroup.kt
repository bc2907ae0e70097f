/*
 * Groups import candidates of one kind and reports how far the group's supported candidates are
 * covered by a set of selected target paths, as all, some or none.
 */
package ua.fenvovan.mp.feature.importpath

import ua.fenvovan.mp.domain.importpath.ImportCandidate
import ua.fenvovan.mp.domain.importpath.ImportKind

data class ImportCandidateGroup(
    val kind: ImportKind,
    val items: List<ImportCandidate>,
    val nestedGroups: List<ImportCandidateGroup> = emptyList()
) {
    val selectableItems: List<ImportCandidate>
        get() = items.filter { it.isSupported }

    fun selectionState(selectedTargetPaths: Set<String>): ImportGroupSelection {
        val selectable = selectableItems
        return when {
            // Checked first because all() on an empty list is true, so a group with nothing
            // selectable would otherwise report ALL.
            !kind.isSupported || selectable.isEmpty() -> ImportGroupSelection.NONE
            selectable.all { it.targetPath in selectedTargetPaths } -> ImportGroupSelection.ALL
            // For example, with two selectable items and only one target path selected, neither
            // check matches and the result is PARTIAL.
            selectable.none { it.targetPath in selectedTargetPaths } -> ImportGroupSelection.NONE
            else -> ImportGroupSelection.PARTIAL
        }
    }
}
