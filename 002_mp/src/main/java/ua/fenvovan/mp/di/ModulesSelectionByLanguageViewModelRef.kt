/*
 * Callable that asks the graph to create a ModulesSelectionByLanguageViewModel each time it is
 * invoked, with no arguments.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageViewModel

class ModulesSelectionByLanguageViewModelRef(
    private val graph: AppGraph,
) {
    operator fun invoke(): ModulesSelectionByLanguageViewModel =
        graph.createModulesSelectionByLanguageViewModel()
}
