package ua.fenvovan.mp.domain.module

interface ModuleCatalogRepository {
    /**
     * Every default below re-lists modules on each call.
     */
    suspend fun listInstalledModules(kind: ModuleKind): List<InstalledModule>

    suspend fun listInstalledModuleAbbreviations(kind: ModuleKind): List<String> =
        listInstalledModules(kind).map { it.abbreviation }

    /**
     * Installed, non-synthetic modules of every kind offered in module management.
     */
    suspend fun listInstalledModulePresence(): List<InstalledModule> =
        ModuleKind.entries
            .filter { it.isOfferedInModuleManagement }
            .flatMap { listInstalledModules(it) }
            .filter { !it.synthetic }

    /**
     * Matching ignores case, and the first match in listing order wins.
     */
    suspend fun installedModuleDetails(kind: ModuleKind, abbreviation: String): InstalledModule? =
        listInstalledModules(kind).firstOrNull { it.abbreviation.equals(abbreviation, ignoreCase = true) }

    /**
     * This default ignores bookNumber. It returns an empty string when no installed Bible matches
     * or its language is null.
     */
    suspend fun bibleModuleLanguage(moduleAbbreviation: String, bookNumber: Int? = null): String =
        listInstalledModules(ModuleKind.BIBLE)
            .firstOrNull { it.abbreviation.equals(moduleAbbreviation, ignoreCase = true) }
            ?.language
            .orEmpty()

    /** True when the Bible module contains Strong's numbers. */
    suspend fun bibleModuleContainsStrongNumbers(moduleAbbreviation: String): Boolean = false

    /** Language codes of the hyperlinks available for the Bible module. */
    suspend fun bibleModuleHyperlinkLanguages(moduleAbbreviation: String): List<String> = emptyList()

    /** Versification of an installed Bible module, or null when unknown. */
    suspend fun bibleModuleVersificationId(moduleAbbreviation: String): String? =
        listInstalledModules(ModuleKind.BIBLE)
            .firstOrNull { it.abbreviation.equals(moduleAbbreviation, ignoreCase = true) }
            ?.versificationId

    /** Resolves the versification of a Bible module again, replacing any cached value. */
    suspend fun refreshBibleModuleVersificationId(moduleAbbreviation: String): String? =
        bibleModuleVersificationId(moduleAbbreviation)

    /** Reads the info of an installed Bible module; null when it is not installed. */
    suspend fun readBibleModuleInfoFile(moduleAbbreviation: String): InstalledModule? =
        installedModuleDetails(ModuleKind.BIBLE, moduleAbbreviation)

    /** Synchronous lookups; null when no value is at hand. */
    fun peekBibleModuleVersificationId(moduleAbbreviation: String): String? = null

    fun peekResolvedBibleModuleVersificationIds(moduleAbbreviations: Collection<String>): Map<String, String?>? = null

    suspend fun resolveBibleModuleVersificationIds(moduleAbbreviations: Collection<String>): Map<String, String?> {
        // Keys are the trimmed abbreviations. Blank entries are dropped, and duplicates are looked
        // up only once. The set compares case-sensitively, so "kjv" and "KJV" both stay, even
        // though the lookup matches either way.
        val unique = moduleAbbreviations.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return unique.associateWith { bibleModuleVersificationId(it) }
    }

    /** Drops cached versification values. */
    fun invalidateBibleModuleVersificationCache() = Unit
}
