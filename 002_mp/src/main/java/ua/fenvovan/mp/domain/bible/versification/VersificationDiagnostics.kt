/*
 * Pairs compiled versification metadata with a text label for its source.
 */
package ua.fenvovan.mp.domain.bible.versification

data class VersificationDiagnostics(
    val meta: CompiledVersificationMeta,
    val sourceLabel: String,
)
