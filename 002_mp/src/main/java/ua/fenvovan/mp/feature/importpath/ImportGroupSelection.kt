/*
 * Tri-state selection result that ImportCandidateGroup.selectionState returns for a group.
 */
package ua.fenvovan.mp.feature.importpath

enum class ImportGroupSelection {
    ALL,
    PARTIAL,
    NONE
}
