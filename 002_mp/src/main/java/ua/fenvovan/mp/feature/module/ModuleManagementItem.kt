/*
 * Holds one module row for management screens, combining identity, display text and status flags;
 * two keys are computed once at construction, and two checks classify the row.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

data class ModuleManagementItem(
    val kind: ModuleKind,
    val abbreviation: String,
    val language: String,
    val articleLanguage: String,
    val description: String,
    val updateDate: String,
    val sizeText: String,
    val locallyPresent: Boolean,
    val updateAvailable: Boolean,
    val downloadable: Boolean,
    val downloadableModule: DownloadableModule?,
    val scheduledForDeletion: Boolean = false,
    val scheduledForUpdate: Boolean = false,
    val hidden: Boolean = false,
    val wordFormsProvider: Boolean = false,
    val wordFormsRecommended: Boolean = false,
    val isExtra: Boolean = false,
) {
    /**
     * Identity fields joined with colons, with an empty last part when no downloadable module
     * exists, e.g. BIBLE, "KJV", "en", "en" gives "BIBLE:KJV:en:en:".
     */
    val key: String = listOf(kind.name, abbreviation, language, articleLanguage, downloadableModule?.id.orEmpty()).joinToString(":")

    /**
     * Languages are left out and the abbreviation is lowercased, so rows differing only in those
     * share this key.
     */
    val installedModuleKey: String = listOf(kind.name, abbreviation.lowercase()).joinToString(":")

    val isAdditional: Boolean
        get() = locallyPresent && downloadableModule == null

    /**
     * The trimmed, lowercased abbreviation is compared as is, so the given set must already hold
     * lowercase entries.
     */
    fun isOmittedAsInstalledBibleSidecar(localBibleAbbreviationsLowercase: Set<String>): Boolean =
        kind != ModuleKind.BIBLE &&
            abbreviation.trim().lowercase() in localBibleAbbreviationsLowercase
}
