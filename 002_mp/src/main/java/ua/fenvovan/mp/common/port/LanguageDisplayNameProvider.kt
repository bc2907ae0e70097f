package ua.fenvovan.mp.common.port

/**
 * Returns a human-readable language name for a code.
 */
interface LanguageDisplayNameProvider {
    /**
     * Null means no name is available for this pair of codes.
     */
    fun localizedLanguageName(languageCode: String, displayLanguageCode: String): String?
}
