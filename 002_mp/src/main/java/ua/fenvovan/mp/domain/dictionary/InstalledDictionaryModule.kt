/*
 * Describes an installed dictionary module and derives readability and word-form support from its
 * table flags.
 */
package ua.fenvovan.mp.domain.dictionary

data class InstalledDictionaryModule(
    val abbreviation: String,
    val language: String,
    val articlesLanguage: String,
    val type: DictionaryType,
    val tables: DictionaryModuleTables
) {
    val readable: Boolean
        get() = tables.dictionary

    val providesWordForms: Boolean
        get() = tables.usableWordForms

    /**
     * Also needs the abbreviation to equal the language ignoring case, e.g. "en" and "EN".
     */
    val providesWordFormsForWholeLanguage: Boolean
        get() = providesWordForms && language.isNotBlank() && abbreviation.equals(language, ignoreCase = true)
}
