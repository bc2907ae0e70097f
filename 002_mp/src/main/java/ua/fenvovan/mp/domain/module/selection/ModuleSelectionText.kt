/*
 * Groups a module's abbreviation, language name and code, and description.
 */
package ua.fenvovan.mp.domain.module.selection

data class ModuleSelectionText(
    val abbreviation: String,
    val language: String,
    val languageCode: String,
    val description: String,
)
