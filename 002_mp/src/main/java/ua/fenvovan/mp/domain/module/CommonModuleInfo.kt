package ua.fenvovan.mp.domain.module

import ua.fenvovan.mp.domain.bible.versification.versificationIdFromModuleInfoValues

/**
 * Uniform view of the info fields a module can share, regardless of its type.
 * Fields other than the abbreviation default to a neutral value.
 */
data class CommonModuleInfo(
    val abbreviation: String,
    val description: String = "",
    val detailedInfo: String = "",
    val language: String = "",
    /** Derived from the module's info values; null when none is found. */
    val versificationId: String? = null,
    /** Read from the html_style info entry; empty when absent. */
    val htmlStyle: String = "",
    val hyperlinkLanguages: List<String> = emptyList(),
    /**
     * Per-language descriptions offered alongside the module's default description.
     */
    val localizedDescriptions: Map<String, String> = emptyMap(),
) {
    /** The description to show for [languageCode], resolved via LocalizedModuleDescriptions. */
    fun descriptionForLanguage(languageCode: String?): String =
        LocalizedModuleDescriptions.resolve(description, localizedDescriptions, languageCode)

    companion object {
        // The info key the hyperlink languages are read from.
        const val INFO_HYPERLINK_LANGUAGES = "hyperlink_languages"

        // Builds the view from a module's raw info map. Missing keys become empty strings.
        // Versification and localized descriptions are derived from the whole map rather than one
        // key.
        fun fromInfoValues(abbreviation: String, values: Map<String, String>): CommonModuleInfo = CommonModuleInfo(
            abbreviation = abbreviation,
            description = values["description"].orEmpty(),
            detailedInfo = values["detailed_info"].orEmpty(),
            language = values["language"].orEmpty(),
            versificationId = versificationIdFromModuleInfoValues(values),
            htmlStyle = values["html_style"].orEmpty(),
            hyperlinkLanguages = hyperlinkLanguagesFromInfoValue(values[INFO_HYPERLINK_LANGUAGES]),
            localizedDescriptions = LocalizedModuleDescriptions.localizedByLanguageFromInfoValues(values),
        )

        // Null, empty or all-blank input yields an empty list. Order and duplicates are kept.
        // Example: " en / uk //" gives ["en", "uk"].
        fun hyperlinkLanguagesFromInfoValue(value: String?): List<String> = value
            .orEmpty()
            .split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }
}
