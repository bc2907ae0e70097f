/*
 * Resolves a module's display name by looking up its abbreviation in the catalog, or returns a
 * caller-supplied fallback.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

class BiblePositionSelectionViewModel(
    internal val moduleCatalogRepository: ModuleCatalogRepository,
) {
    private fun currentModuleDisplayName(
        moduleAbbreviation: String,
        fallbackDisplayName: String,
    ): String {
        // An unknown abbreviation or a blank name such as "  " both yield fallbackDisplayName.
        return moduleCatalogRepository.findModuleByAbbreviation(moduleAbbreviation)
            ?.displayName
            ?.takeIf(String::isNotBlank)
            ?: fallbackDisplayName
    }
}
