/*
 * Writes a VersesInDifferentModulesPreferences into ProfilePrefs, the reverse of
 * VersesInDifferentModulesPreferences.from; JvmName fixes the facade class name seen from Java.
 */
@file:JvmName("VersesInDifferentModulesPreferencesKt")

package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withVersesInDifferentModulesPreferences(
    preferences: VersesInDifferentModulesPreferences,
): ProfilePrefs {
    return copy(
        bible = bible.copy(
            comparison = BibleComparisonPreferences(
                excludedModuleAbbreviations = preferences.excludedModuleAbbreviations,
                selectionFromModuleSet = preferences.selectionFromModuleSet,
                moduleSetName = preferences.moduleSetName,
                showingModuleDescriptions = preferences.showingModuleDescriptions,
                copyingOnClick = preferences.copyingOnClick,
                showingEveryItemPosition = preferences.showingEveryItemPosition,
            ),
        ),
    )
}
