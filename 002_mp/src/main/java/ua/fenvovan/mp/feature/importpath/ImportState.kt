/*
 * Immutable state of the import screen, made of the phase, the candidates, the selected target
 * paths, progress, result and error. Every derived flag is recomputed from these fields on each
 * access.
 */
package ua.fenvovan.mp.feature.importpath

import ua.fenvovan.mp.domain.importpath.ImportApplyResult
import ua.fenvovan.mp.domain.importpath.ImportCandidate
import ua.fenvovan.mp.domain.importpath.ImportProgress

data class ImportState(
    val phase: ImportPhase = ImportPhase.IDLE,
    val pickerAvailable: Boolean = false,
    val restartAvailable: Boolean = false,
    val sessionId: String? = null,
    val candidates: List<ImportCandidate> = emptyList(),
    val selectedTargetPaths: Set<String> = emptySet(),
    val sourceFileNames: List<String> = emptyList(),
    val progress: ImportProgress? = null,
    val applyResult: ImportApplyResult? = null,
    val errorMessage: String? = null,
    val restartPending: Boolean = false,
) {
    /**
     * Keeps only supported candidates whose target path is selected, so a selected path that
     * belongs to an unsupported candidate is ignored.
     */
    val selectedCandidates: List<ImportCandidate>
        get() = candidates.filter { it.isSupported && it.targetPath in selectedTargetPaths }

    /**
     * This and hasExisting can both be true when the selection mixes new and existing targets.
     */
    val hasNew: Boolean
        get() = selectedCandidates.any { !it.exists }

    val hasExisting: Boolean
        get() = selectedCandidates.any { it.exists }

    val hasSupported: Boolean
        get() = candidates.any { it.isSupported }

    /**
     * False when nothing is selected, or when only unsupported paths are selected.
     */
    val hasSelectedSupported: Boolean
        get() = selectedCandidates.isNotEmpty()
}
