/*
 * Gives the display name of the `mz` language in a chosen UI language, and null for any other
 * language. Both codes are reduced to their primary subtag through LanguageCodes.primary, so
 * `mz_BF` or a display code like `zh-rTW` resolves the same way. A display language with no entry
 * falls back to the English default name.
 */
package ua.fenvovan.mp.common.locale

object CustomLanguageDisplayNames {
    const val MOSSI: String = "mz"
    const val DEFAULT_MOSSI_NAME: String = "Moore/Mossi"

    /**
     * Keyed by primary subtag only, so the single `zh` entry serves both `zh-rCN` and `zh-rTW`
     * display languages.
     */
    private val MOSSI_NAMES_BY_DISPLAY_LANGUAGE: Map<String, String> = mapOf(
        "ar" to "موريه/موسي",
        "be" to "Мооре",
        "bg" to "Мооре",
        "cs" to "Morejština",
        "da" to "Moore",
        "de" to "Moore",
        "en" to DEFAULT_MOSSI_NAME,
        "es" to "Moré",
        "et" to "Moore",
        "fa" to "موره",
        "fi" to "Moore",
        "fr" to "Mooré",
        "he" to "מורה/מוסי",
        "hu" to "More",
        "hy" to "Մոորե",
        "ja" to "モシ語",
        "ka" to "მოორე",
        "ko" to "모시어",
        "lt" to "Morių",
        "lv" to "More",
        "mz" to "Mooré",
        "nb" to "Moore",
        "nl" to "Moore",
        "pl" to "More",
        "pt" to "Mossi",
        "ro" to "More",
        "ru" to "Мооре",
        "sk" to "Morejčina",
        "sr" to "Мооре",
        "tr" to "Morece",
        "uk" to "Мооре",
        "zh" to "莫西语",
    )

    /**
     * Example: name("mz_BF", "zh-rTW") reduces to primaries `mz` and `zh` and returns the Chinese
     * entry, while name("fr", "en") returns null.
     */
    fun name(languageCode: String, displayLanguageCode: String): String? {
        if (LanguageCodes.primary(languageCode) != MOSSI) return null
        val uiLanguage = LanguageCodes.primary(displayLanguageCode)
        // A display language with no entry, e.g. `it`, yields DEFAULT_MOSSI_NAME, so null is
        // reserved for non-Mossi languages.
        return MOSSI_NAMES_BY_DISPLAY_LANGUAGE[uiLanguage] ?: DEFAULT_MOSSI_NAME
    }
}
