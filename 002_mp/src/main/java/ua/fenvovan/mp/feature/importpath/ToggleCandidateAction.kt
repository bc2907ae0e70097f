package ua.fenvovan.mp.feature.importpath

import ua.fenvovan.mp.domain.importpath.ImportCandidate

// Click handler that toggles the selection of a single import candidate.
internal class ToggleCandidateAction(
    private val onEvent: (ImportUiEvent) -> Unit,
    private val candidate: ImportCandidate,
) : () -> Unit {
    override fun invoke() {
        // Candidates are identified by target path, the same key held in
        // ImportState.selectedTargetPaths.
        onEvent(ImportUiEvent.ToggleCandidate(candidate.targetPath))
    }
}
