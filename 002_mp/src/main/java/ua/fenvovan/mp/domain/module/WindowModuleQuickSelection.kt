/*
 * Turns a profile's per-kind module selection preferences into an ordered quick-select list plus
 * an optional trailing action. Callers first build an input with input and then pass it to of.
 * nextModuleAbbreviation calls of with its default flags to cycle through that same list.
 */
package ua.fenvovan.mp.domain.module

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionPreferences
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionTab
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/**
 * Builds the module list for quick-select menus from the profile's module selection
 * preferences: visible modules, the selected module set, or all downloaded modules.
 */
object WindowModuleQuickSelection {

    fun input(
        installedModules: List<WindowQuickSelectModule>,
        profilePrefs: ProfilePrefs,
        kind: ModuleKind,
    ): WindowModuleQuickSelectionInput {
        // Missing preferences for this kind fall back to a default ModuleSelectionPreferences for
        // that kind.
        val prefs = profilePrefs.modules.moduleSelectionPreferences
            .firstOrNull { it.kind == kind }
            ?: ModuleSelectionPreferences(kind = kind)
        // The set name must match exactly; with no match selectedSet stays null, which of in SET
        // mode turns into an empty list.
        val selectedSet = profilePrefs.modules.moduleSets
            .firstOrNull { it.kind == kind && it.name == prefs.selectedSetName }
        val hidden = profilePrefs.modules.hiddenModules
            .firstOrNull { it.kind == kind }
            ?.moduleAbbreviations
            .orEmpty()
            .toSet()
        return WindowModuleQuickSelectionInput(
            installedModules = installedModules,
            hiddenAbbreviations = hidden,
            mode = prefs.mode,
            selectedSet = selectedSet,
        )
    }

    fun of(
        input: WindowModuleQuickSelectionInput,
        showAllDownloaded: Boolean = false,
        includeDownloadMoreItem: Boolean = true,
    ): WindowModuleQuickSelectionResult {
        // Keys are lower-cased so set entries match installed modules regardless of case; if two
        // abbreviations differ only in case, the later module wins.
        val installedByLower = input.installedModules.associateBy { it.abbreviation.lowercase() }
        val (modules, someModulesAreAbsent) = when {
            showAllDownloaded -> alphabetical(input.installedModules) to false
            input.mode == ModuleSelectionTab.SET -> modulesFromSet(input, installedByLower)
            else -> modulesFromVisibleList(input)
        }
        val trailing = when {
            // A list that leaves out any installed module offers showing all downloaded modules
            // rather than downloading more.
            someModulesAreAbsent -> WindowModuleQuickSelectionTrailingAction.SHOW_ALL_DOWNLOADED
            includeDownloadMoreItem -> WindowModuleQuickSelectionTrailingAction.DOWNLOAD_MORE
            else -> null
        }
        return WindowModuleQuickSelectionResult(modules, trailing)
    }

    private fun modulesFromVisibleList(
        input: WindowModuleQuickSelectionInput,
    ): Pair<List<WindowQuickSelectModule>, Boolean> {
        // Hiding compares case-insensitively, so a hidden "abc" removes an installed "ABC".
        val hidden = input.hiddenAbbreviations.map { it.lowercase() }.toSet()
        val modules = alphabetical(
            input.installedModules.filterNot { it.abbreviation.lowercase() in hidden },
        )
        return modules to input.installedModules.any { it.abbreviation.lowercase() in hidden }
    }

    private fun modulesFromSet(
        input: WindowModuleQuickSelectionInput,
        installedByLower: Map<String, WindowQuickSelectModule>,
    ): Pair<List<WindowQuickSelectModule>, Boolean> {
        // With no selected set nothing is shown and the list counts as incomplete, even when
        // nothing is installed.
        val set = input.selectedSet ?: return emptyList<WindowQuickSelectModule>() to true
        // Keeps the set's own order rather than alphabetical, and skips entries that are not
        // installed.
        val modules = set.moduleAbbreviations.mapNotNull { installedByLower[it.lowercase()] }
        val presentInSet = set.moduleAbbreviations.map { it.lowercase() }.toSet()
        return modules to installedByLower.keys.any { it !in presentInSet }
    }

    private fun alphabetical(
        modules: List<WindowQuickSelectModule>,
    ): List<WindowQuickSelectModule> =
        modules.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.abbreviation })

    fun nextModuleAbbreviation(
        input: WindowModuleQuickSelectionInput,
        currentAbbreviation: String?,
    ): String? {
        val modules = of(input).modules.map { it.abbreviation }
        if (modules.isEmpty()) return null
        val currentLower = currentAbbreviation?.lowercase()
        // A single module that already is the current one leaves nothing to switch to, so the
        // result is null.
        val canSwitch = modules.size > 1 || modules.none { it.lowercase() == currentLower }
        if (!canSwitch) return null
        val currentIndex = modules.indexOfFirst { it.lowercase() == currentLower }
        // An unknown current (index -1) or the last one wraps to index 0; for [A, B, C], "b" gives
        // C and "c" gives A.
        val nextIndex = if (currentIndex in 0 until modules.lastIndex) currentIndex + 1 else 0
        return modules[nextIndex]
    }
}
