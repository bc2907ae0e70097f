/*
 * Chooses which downloadable modules to offer first for a device language and which installed
 * module abbreviation to open. Registry modules are reduced to at most one default per
 * initial-download kind, preferring exact language matches over language-less ones. The English
 * set is used when the device language has no Bible. Language matching everywhere goes through
 * moduleLanguageMatchesSystemLanguage.
 */
package ua.fenvovan.mp.domain.module

import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry

object DefaultModuleSelector {

    fun moduleLanguageMatchesSystemLanguage(moduleLanguage: String, systemLanguageCode: String): Boolean {
        // The text before the first space is normalized, cut at its first '-' and lowercased, so
        // "en-GB extra" is compared as "en" if normalize keeps the tag.
        val codePart = moduleLanguage.trim().substringBefore(' ')
        val moduleCode = LanguageCodes
            .normalize(codePart)
            .substringBefore('-')
            .lowercase()
        val systemCode = LanguageCodes.primary(systemLanguageCode)
        // A blank module code never matches, even when the system code is blank too.
        return moduleCode.isNotBlank() && moduleCode == systemCode
    }

    fun findDefaultModulesForLanguage(
        moduleRegistry: ModuleRegistry,
        systemLanguageCode: String,
    ): List<DownloadableModule> {
        val defaultsForLanguage = defaultModulesMatchingLanguage(moduleRegistry, systemLanguageCode)
        if (defaultsForLanguage.any { it.kind == ModuleKind.BIBLE }) {
            return defaultsForLanguage
        }
        // No Bible for the system language: fall back to the English defaults when there are any.
        val englishDefaults = defaultModulesMatchingLanguage(moduleRegistry, "en")
        // If English has no defaults either, the device-language list is returned, even if it is
        // empty.
        return englishDefaults.ifEmpty { defaultsForLanguage }
    }

    fun firstDefaultBibleModule(
        moduleRegistry: ModuleRegistry,
        systemLanguageCode: String,
    ): DownloadableModule? {
        val defaults = findDefaultModulesForLanguage(moduleRegistry, systemLanguageCode)
        // The last fallback ignores language, URLs and the word-forms flag, and yields null when
        // the registry has no default Bible.
        return defaults.firstOrNull { it.kind == ModuleKind.BIBLE }
            ?: moduleRegistry.modules.firstOrNull { it.kind == ModuleKind.BIBLE && it.defaultModule }
    }

    /**
     * Keeps only modules that are absent locally, visible for fresh download and have at least one
     * URL.
     */
    fun modulesNeedingDownload(defaultModules: List<DownloadableModule>): List<DownloadableModule> =
        defaultModules.filter { !it.locallyPresent && it.visibleForFreshDownload && it.candidateUrls.isNotEmpty() }

    /**
     * The choice goes in this order: the requested abbreviation ignoring case, then the first
     * module matching the UI language, then the first module. The stored casing is what gets
     * returned.
     */
    fun pickInstalledBibleAbbreviation(
        modules: List<InstalledModule>,
        uiLanguageCode: String,
        preferredAbbreviation: String? = null,
    ): String {
        val bibles =
            modules
                .asSequence()
                .filter { !it.synthetic }
                .filter { it.abbreviation.isNotBlank() }
                .toList()
        if (bibles.isEmpty()) {
            // An empty string signals that nothing usable is installed.
            return ""
        }
        // A blank or whitespace-only preference is treated as no preference.
        val requested = preferredAbbreviation?.trim()?.takeIf { it.isNotEmpty() }
        if (requested != null) {
            val explicit = bibles.firstOrNull { it.abbreviation.equals(requested, ignoreCase = true) }
            if (explicit != null) {
                return explicit.abbreviation
            }
        }
        return bibles.firstOrNull {
            moduleLanguageMatchesSystemLanguage(it.language, uiLanguageCode)
        }?.abbreviation ?: bibles.first().abbreviation
    }

    /**
     * Follows the order of initialDownloadKinds, and kinds without a candidate are dropped.
     */
    private fun defaultModulesMatchingLanguage(
        moduleRegistry: ModuleRegistry,
        systemLanguageCode: String,
    ): List<DownloadableModule> =
        ModuleKind.initialDownloadKinds.mapNotNull { kind ->
            defaultModuleForKind(moduleRegistry, kind, systemLanguageCode)
        }

    private fun defaultModuleForKind(
        moduleRegistry: ModuleRegistry,
        kind: ModuleKind,
        systemLanguageCode: String,
    ): DownloadableModule? {
        val candidates =
            moduleRegistry.modules.filter {
                it.kind == kind &&
                    it.defaultModule &&
                    it.candidateUrls.isNotEmpty() &&
                    !it.wordFormsProvider &&
                    moduleLanguageMatchesInitialDownload(it.language, systemLanguageCode)
            }
        // For "uk", a "uk" default wins over an earlier language-less default, which is used only
        // when no exact match exists.
        return candidates.firstOrNull {
            moduleLanguageMatchesSystemLanguage(it.language, systemLanguageCode)
        } ?: candidates.firstOrNull()
    }

    // Modules without a language are accepted for any system language.
    private fun moduleLanguageMatchesInitialDownload(
        moduleLanguage: String,
        systemLanguageCode: String,
    ): Boolean =
        moduleLanguage.isBlank() ||
            moduleLanguageMatchesSystemLanguage(moduleLanguage, systemLanguageCode)
}
