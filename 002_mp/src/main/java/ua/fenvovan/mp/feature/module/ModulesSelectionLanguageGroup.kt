/*
 * Pairs a language code and name with the installed modules in it.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.InstalledModule

data class ModulesSelectionLanguageGroup(
    val languageCode: String,
    val languageName: String,
    val modules: List<InstalledModule>
)
