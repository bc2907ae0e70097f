/*
 * Sortable columns of the module selection table, with a default order used for sorting and
 * tie-breaks.
 */
package ua.fenvovan.mp.domain.module.selection

enum class ModuleSelectionColumn {
    ABBREVIATION,
    LANGUAGE,
    DESCRIPTION;

    companion object {
        val DEFAULT_ORDER: List<ModuleSelectionColumn> = listOf(
            ABBREVIATION,
            LANGUAGE,
            DESCRIPTION
        )
    }
}
