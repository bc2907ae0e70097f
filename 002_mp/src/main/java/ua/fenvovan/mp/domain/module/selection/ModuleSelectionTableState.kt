/*
 * Holds the column order used to sort the module selection table.
 */
package ua.fenvovan.mp.domain.module.selection

data class ModuleSelectionTableState(
    val columnOrder: List<ModuleSelectionColumn> = ModuleSelectionColumn.DEFAULT_ORDER
)
