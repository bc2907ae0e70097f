package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.HiddenModules
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionPreferences
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionTab
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

private fun ProfilePrefs.moduleSetsForKind(kind: ModuleKind): List<ModuleSet> =
    modules.moduleSets.filter { it.kind == kind }

/**
 * Yields an empty set when the kind has no entry; only the first matching entry is read.
 */
private fun ProfilePrefs.hiddenModuleAbbreviations(kind: ModuleKind): Set<String> =
    modules.hiddenModules
        .firstOrNull { it.kind == kind }
        .let { hiddenModules -> hiddenModules?.moduleAbbreviations ?: emptyList() }
        .toSet()

/**
 * Falls back to default preferences when nothing is stored for the kind.
 */
private fun ProfilePrefs.moduleSelectionPreferences(kind: ModuleKind): ModuleSelectionPreferences =
    modules.moduleSelectionPreferences
        .firstOrNull { it.kind == kind }
        ?: ModuleSelectionPreferences(kind = kind)

/**
 * Replaces this kind's entry. An empty set drops the entry entirely, so no empty HiddenModules is
 * ever stored. Stored order is case-insensitive, e.g. {"kjv","ASV"} becomes ["ASV","kjv"].
 */
private fun ProfilePrefs.withHiddenModuleAbbreviations(
    kind: ModuleKind,
    abbreviations: Set<String>,
): ProfilePrefs =
    copy(
        modules = modules.copy(
            hiddenModules = modules.hiddenModules.filterNot { it.kind == kind } +
                if (abbreviations.isEmpty()) {
                    emptyList()
                } else {
                    listOf(
                        HiddenModules(
                            kind = kind,
                            moduleAbbreviations = abbreviations.sortedWith(String.CASE_INSENSITIVE_ORDER),
                        ),
                    )
                },
        ),
    )

private fun ProfilePrefs.withModuleSelectionPreferences(
    kind: ModuleKind,
    preferences: ModuleSelectionPreferences,
): ProfilePrefs {
    // Blank values are stored as null; default preferences are not stored at all.
    val normalizedPreferences = preferences.copy(
        language = preferences.language?.takeIf { it.isNotBlank() },
        selectedSetName = preferences.selectedSetName?.takeIf { it.isNotBlank() },
    )
    return copy(
        modules = modules.copy(
            moduleSelectionPreferences = modules.moduleSelectionPreferences.filterNot { it.kind == kind } +
                if (normalizedPreferences.isDefault()) {
                    emptyList()
                } else {
                    listOf(normalizedPreferences)
                },
        ),
    )
}

/**
 * Preferences matching this check are dropped rather than stored.
 */
private fun ModuleSelectionPreferences.isDefault(): Boolean =
    mode == ModuleSelectionTab.LIST &&
        language == null &&
        selectedSetName == null

private fun ModuleSelectionTab.toModuleSelectionViewTab(): ModuleSelectionViewTab =
    when (this) {
        ModuleSelectionTab.LIST -> ModuleSelectionViewTab.INSTALLED_MODULES
        ModuleSelectionTab.SET -> ModuleSelectionViewTab.MODULE_SETS
    }

private fun ModuleSelectionViewTab.toModuleSelectionTab(): ModuleSelectionTab =
    when (this) {
        ModuleSelectionViewTab.INSTALLED_MODULES -> ModuleSelectionTab.LIST
        ModuleSelectionViewTab.MODULE_SETS -> ModuleSelectionTab.SET
    }

/**
 * Appends the first free number starting at 2: "Set" with {"Set","Set 2"} gives "Set 3". The
 * result is never in existingNames.
 */
internal fun uniqueModuleSetName(
    baseName: String,
    existingNames: Set<String>,
): String {
    if (baseName !in existingNames) return baseName
    return generateSequence(2) { index -> index + 1 }
        .map { index -> "$baseName $index" }
        .first { candidate -> candidate !in existingNames }
}

/**
 * Returns this list unchanged when either index is out of range or both are equal. toIndex is the
 * final position after removal: [a,b,c].moved(0,2) gives [b,c,a].
 */
internal fun List<String>.moved(fromIndex: Int, toIndex: Int): List<String> {
    if (fromIndex !in indices || toIndex !in indices || fromIndex == toIndex) return this
    return toMutableList().apply {
        val item = removeAt(fromIndex)
        add(toIndex, item)
    }
}
