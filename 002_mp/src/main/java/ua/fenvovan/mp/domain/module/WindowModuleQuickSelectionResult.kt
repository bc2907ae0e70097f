/*
 * Pairs a list of quick-select modules with an optional trailing action.
 */
package ua.fenvovan.mp.domain.module

data class WindowModuleQuickSelectionResult(
    val modules: List<WindowQuickSelectModule>,
    val trailingAction: WindowModuleQuickSelectionTrailingAction?
)
