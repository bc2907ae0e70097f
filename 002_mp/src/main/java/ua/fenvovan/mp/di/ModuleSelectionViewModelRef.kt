/*
 * Callable that asks the graph to create a ModuleSelectionViewModel each time it is invoked.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.module.selection.ModuleSelectionViewModel

class ModuleSelectionViewModelRef(
    private val graph: AppGraph,
) {
    operator fun invoke(): ModuleSelectionViewModel = graph.createModuleSelectionViewModel()
}
