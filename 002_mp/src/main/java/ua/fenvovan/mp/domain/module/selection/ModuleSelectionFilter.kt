/*
 * Holds the search text and optional language used to filter module selection.
 */
package ua.fenvovan.mp.domain.module.selection

data class ModuleSelectionFilter(
    val query: String = "",
    val language: String? = null
) {
    fun highlightQuery(): String = query.trim()
}
