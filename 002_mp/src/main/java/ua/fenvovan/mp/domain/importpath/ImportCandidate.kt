/*
 * Pairs one file's classification with its source reference and whether its target already exists;
 * the getters only forward to the classification.
 */
package ua.fenvovan.mp.domain.importpath

data class ImportCandidate(
    val classification: ImportClassification,
    val source: ImportSourceRef,
    val exists: Boolean,
) {
    val kind: ImportKind
        get() = classification.kind

    val displayRelativePath: String
        get() = classification.displayRelativePath

    val targetPath: String
        get() = classification.targetPath

    val isSupported: Boolean
        get() = classification.isSupported
}
