/*
 * Holds the editor's form values, from which canConfirm is derived.
 */
package ua.fenvovan.mp.feature.module.composite

data class CompositeBibleModuleEditorState(
    val originalAbbreviation: String? = null,
    val abbreviation: String = "",
    val description: String = "",
    val items: List<CompositeBibleComponentRow> = emptyList(),
    val abbreviationTaken: Boolean = false,
) {
    /**
     * False for a whitespace-only abbreviation, a taken one, or no item with a non-blank module
     * abbreviation, as with an empty items list.
     */
    val canConfirm: Boolean
        get() = abbreviation.trim().isNotEmpty() && !abbreviationTaken && items.any { it.component.moduleAbbreviation.isNotBlank() }
}
