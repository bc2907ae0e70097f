/*
 * Pairs one cross-reference module with the references loaded from it.
 */
package ua.fenvovan.mp.domain.crossreference

data class CrossReferencesVerseSession(
    val info: CrossReferencesModuleInfo,
    val references: List<CrossReference>,
)
