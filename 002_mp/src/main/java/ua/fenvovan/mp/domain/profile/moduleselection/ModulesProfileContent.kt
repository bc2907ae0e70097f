package ua.fenvovan.mp.domain.profile.moduleselection

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/** Module sets, hidden modules, selection and download preferences. */
data class ModulesProfileContent(
    val moduleSets: List<ModuleSet>,
    val hiddenModules: List<HiddenModules>,
    val moduleSelectionPreferences: List<ModuleSelectionPreferences>,
    /**
     * Last language used for module download; the empty string (or legacy "*")
     * means "all languages", see [isAllLanguagesSelection].
     */
    val moduleDownloadLastLanguage: String?,
    /** Module kinds expanded in module download. */
    val moduleDownloadExpandedKinds: List<ModuleKind>,
    val compositeBibleModules: List<CompositeBibleModule>,
) {
    /**
     * DEFAULT has a getter, so it reads ProfilePrefsDefaults on every access instead of keeping a
     * value captured once.
     */
    companion object {
        /**
         * Stored value meaning all languages. Stored `""`/"*" both mean all languages.
         */
        const val ALL_LANGUAGES: String = ""

        /** Legacy stored spelling of [ALL_LANGUAGES]. */
        const val LEGACY_ALL_LANGUAGES: String = "*"

        /**
         * Null is not an all-languages selection and returns false; only "" and the legacy "*"
         * match, so any other stored code, such as "en", names a single language.
         */
        fun isAllLanguagesSelection(stored: String?): Boolean =
            stored == ALL_LANGUAGES || stored == LEGACY_ALL_LANGUAGES

        /** Default content taken from the profile defaults. */
        val DEFAULT: ModulesProfileContent get() = ProfilePrefsDefaults.common.modules
    }
}
