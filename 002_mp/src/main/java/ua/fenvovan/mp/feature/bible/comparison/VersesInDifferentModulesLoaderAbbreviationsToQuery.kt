/*
 * Builds the list of Bible module abbreviations to query for a verse comparison. It reads
 * comparison preferences from the profile and fetches the installed Bible modules. It then passes
 * both, with the request's current module and its always-show flag, to resolveAbbreviations.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences

private suspend fun VersesInDifferentModulesLoader.abbreviationsToQuery(
    profilePrefs: ProfilePrefs,
    request: VersesInDifferentModulesRequest
): List<String> {
    val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
    // Suspends on the repository. Only BIBLE modules are listed, so other module kinds never reach
    // resolution.
    val installedAbbreviations = moduleCatalogRepository.listInstalledModuleAbbreviations(
        kind = ModuleKind.BIBLE
    )
    return resolveAbbreviations(
        preferences = preferences,
        profilePrefs = profilePrefs,
        installedAbbreviations = installedAbbreviations,
        currentModuleAbbreviation = request.moduleAbbreviation,
        alwaysShowCurrentModule = request.alwaysShowCurrentModule
    )
}
