/*
 * Writes dictionary module-selection settings back into ProfilePrefs and turns them into the
 * module abbreviations a dictionary search should cover. The writer rebuilds the nested
 * dictionary.search copy. The resolver reads the same settings through
 * DictionaryModuleSelectionPreferences.from and branches on the mode, returning only installed
 * abbreviations.
 */
@file:JvmName("DictionaryModuleSelectionPreferencesKt")

package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withDictionaryModuleSelectionPreferences(
    preferences: DictionaryModuleSelectionPreferences,
): ProfilePrefs {
    val search = dictionary.search
    // A blank or whitespace-only set name is stored as null rather than kept as text.
    return copy(
        dictionary = dictionary.copy(
            search = search.copy(
                moduleSelectionMode = preferences.moduleSelectionMode,
                moduleSetName = preferences.moduleSetName?.takeIf { it.isNotBlank() },
                excludedAbbreviations = preferences.excludedAbbreviations,
            ),
        ),
    )
}

fun ProfilePrefs.resolveDictionarySearchModuleAbbreviations(
    installedAbbreviations: List<String>,
    currentModuleAbbreviation: String = "",
): List<String> {
    val preferences = DictionaryModuleSelectionPreferences.from(this)
    return when (preferences.moduleSelectionMode) {
        // " Dict " trims to "Dict" and gives ["Dict"] only if installed. An empty or uninstalled
        // abbreviation gives an empty list, with no fallback.
        ModuleSelectionForSearchMode.CURRENT ->
            currentModuleAbbreviation.trim()
                .takeIf { it.isNotEmpty() && installedAbbreviations.contains(it) }
                ?.let(::listOf)
                ?: emptyList()
        ModuleSelectionForSearchMode.SELECTED -> {
            // Keeps the installed order and drops excluded entries.
            val excluded = preferences.excludedAbbreviations.toSet()
            installedAbbreviations.filterNot { it in excluded }
        }
        ModuleSelectionForSearchMode.SET -> {
            // Only dictionary-kind sets are checked, the first one with a matching name wins, and
            // the result keeps that set's order.
            val installed = installedAbbreviations.toHashSet()
            val setName = preferences.moduleSetName
            // Falls back to all installed modules when the set is missing or none of its modules are installed
            modules.moduleSets
                .filter { it.kind == ModuleKind.DICTIONARY }
                .firstOrNull { it.name == setName }
                ?.moduleAbbreviations
                ?.filter { it in installed }
                ?.takeIf { it.isNotEmpty() }
                ?: installedAbbreviations
        }
    }
}
