/*
 * Picks a style name for a module by checking the per-module mapping first, then the per-language
 * mapping, each only when its auto-select flag is on.
 */
package ua.fenvovan.mp.domain.style

import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent

object AppearanceStyleAutoSelect {
    fun styleNameForModule(
        appearance: AppearanceProfileContent,
        moduleAbbreviation: String,
        moduleLanguage: String
    ): String? {
        if (appearance.autoSelectByModule) {
            appearance.stylesForModules[moduleAbbreviation]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        if (appearance.autoSelectByLanguage && moduleLanguage.isNotBlank()) {
            // A missing or blank language mapping returns null here, because there is no later
            // fallback.
            return appearance.stylesForLanguages[moduleLanguage]?.takeIf { it.isNotBlank() }
        }
        return null
    }
}
