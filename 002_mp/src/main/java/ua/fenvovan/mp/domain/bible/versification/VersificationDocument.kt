/*
 * Versification mapping data: schema version, pivot id, optional notes and keyed lists of section
 * sources.
 */
package ua.fenvovan.mp.domain.bible.versification

data class VersificationDocument(
    val schemaVersion: Int,
    val pivotId: String,
    val notes: String? = null,
    val mappings: Map<String, List<VersificationSectionSource>>,
)
