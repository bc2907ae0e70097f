/*
 * Carries everything of needs to build a quick-select list; the defaults mean visible-list mode
 * with nothing hidden and no selected set.
 */
package ua.fenvovan.mp.domain.module

import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionTab
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

data class WindowModuleQuickSelectionInput(
    val installedModules: List<WindowQuickSelectModule>,
    val hiddenAbbreviations: Set<String> = emptySet(),
    val mode: ModuleSelectionTab = ModuleSelectionTab.LIST,
    val selectedSet: ModuleSet? = null,
)
