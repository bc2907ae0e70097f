/*
 * Bundles compiled metadata with its section rows and verse-level alignment rows.
 */
package ua.fenvovan.mp.domain.bible.versification

data class CompiledVersification(
    val meta: CompiledVersificationMeta,
    val sections: List<CompiledSectionMapRow>,
    val verseMaps: List<CompiledVerseMapRow>,
)
