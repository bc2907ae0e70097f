/*
 * Holds one immutable snapshot of style auto-selection settings, their language and module
 * entries, and candidate options.
 */
package ua.fenvovan.mp.feature.style

/**
 * Every field defaults to false or an empty list, so a no-argument instance is valid.
 */
data class AppearanceStyleAutoSelectState(
    val autoSelectByLanguage: Boolean = false,
    val autoSelectByModule: Boolean = false,
    val languageEntries: List<AppearanceStyleAutoSelectEntry> = emptyList(),
    val moduleEntries: List<AppearanceStyleAutoSelectEntry> = emptyList(),
    val styleNames: List<String> = emptyList(),
    val addableLanguages: List<AppearanceStyleAutoSelectEntry> = emptyList(),
    val addableModules: List<AppearanceStyleAutoSelectEntry> = emptyList(),
    val isLoading: Boolean = false,
)
