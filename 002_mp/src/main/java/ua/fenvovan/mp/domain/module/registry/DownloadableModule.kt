/*
 * Holds one catalog entry for a module that can be downloaded: its metadata, the expected file
 * paths and the candidate URLs, plus flags for local state. The two derived getters read only the
 * stored fields. The description lookup passes both the plain description and the localized list
 * to LocalizedModuleDescriptions.
 */
package ua.fenvovan.mp.domain.module.registry

import ua.fenvovan.mp.domain.module.LocalizedModuleDescriptions
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * The last four fields have defaults, so an entry built without local knowledge reads as not
 * extra, not on disk, no update and unknown installed size.
 */
data class DownloadableModule(
    val id: String,
    val kind: ModuleKind,
    val abbreviation: String,
    val language: String,
    val articleLanguage: String,
    val region: String,
    val description: String,
    val localizedDescriptions: List<LocalizedModuleDescription>,
    val infoHtml: String,
    val fileName: String,
    val updateDate: String,
    val updateComments: String,
    val sizeText: String,
    val sizeBytes: Long?,
    val hidden: Boolean,
    val licenseHtml: String,
    val defaultModule: Boolean,
    val dependencies: List<String>,
    val expectedPaths: List<String>,
    val candidateUrls: List<String>,
    val isExtra: Boolean = false,
    val locallyPresent: Boolean = false,
    val updateAvailable: Boolean = false,
    val installedSizeBytes: Long? = null
) {
    /**
     * Only the hidden flag decides this; locallyPresent and updateAvailable are not consulted.
     */
    val visibleForFreshDownload: Boolean
        get() = !hidden

    /** A dictionary whose abbreviation equals its non-blank language provides word forms. */
    val wordFormsProvider: Boolean
        get() = kind == ModuleKind.DICTIONARY &&
            language.isNotBlank() &&
            abbreviation.equals(language.trim(), ignoreCase = true)

    /**
     * languageCode may be null; LocalizedModuleDescriptions picks the text from it.
     */
    fun descriptionForLanguage(languageCode: String?): String =
        LocalizedModuleDescriptions.resolveFromLocalizedList(description, localizedDescriptions, languageCode)
}
