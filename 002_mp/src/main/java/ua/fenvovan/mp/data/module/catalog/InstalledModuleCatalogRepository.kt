/*
 * Lists and describes the modules installed on the device, grouped by kind, by combining the files
 * that are present with metadata from the repository for each kind. Bible listings merge physical
 * package abbreviations from BibleModuleRepository with composite modules whose abbreviation does
 * not clash with them, compared case-insensitively; other kinds use listAbbreviationsOfKind plus
 * catalogInfoFor. Each listing takes one size snapshot from ModuleInstalledFileSizeCalculator.
 * Versification ids are resolved from a versification or numbering YAML file, or else from module
 * info, and cached in a mutex-guarded map that every Bible listing rewrites. Metadata failures are
 * caught and turn into empty strings, null or empty lists.
 */
package ua.fenvovan.mp.data.module.catalog

import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.module.download.ModuleInstalledFileSizeCalculator
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository

/**
 * File-system backed catalog of modules currently present on this device.
 *
 * Bible module packages are read through [BibleModuleRepository.listModuleAbbreviations].
 */
class InstalledModuleCatalogRepository(
    internal val bibleModuleRepository: BibleModuleRepository,
    internal val fileSystem: FileSystem,
    cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    private val commentaryRepository: CommentaryRepository? = null,
    private val dictionaryRepository: DictionaryRepository? = null,
    private val crossReferencesRepository: CrossReferencesRepository? = null,
    private val subheadingsRepository: SubheadingsRepository? = null,
    private val readingPlanRepository: ReadingPlanRepository? = null,
    internal val compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
) : ModuleCatalogRepository {

    /**
     * Sizes always come from a snapshot taken once per listing, so one listing sees consistent
     * figures for all of its modules.
     */
    internal val sizeCalculator = ModuleInstalledFileSizeCalculator(fileSystem, cacheFileSystem)

    /**
     * Used only by listInstalledModulePresence, which returns modules without any repository
     * metadata.
     */
    private val presenceScanner = InstalledModuleFileScanner(fileSystem)
    internal val versificationMutex = Mutex()
    /**
     * The values are nullable so that a cached null ("resolved, no id") can be told apart from a
     * missing key. For that reason lookups use containsKey rather than a null check.
     */
    internal val versificationIdsByAbbreviation = mutableMapOf<String, String?>()

    override suspend fun listInstalledModules(kind: ModuleKind): List<InstalledModule> =
        if (kind == ModuleKind.BIBLE) listBibleModules() else listModulesOfKind(kind)

    /**
     * Kinds that are not offered in module management are dropped from the presence scan before it
     * is returned.
     */
    override suspend fun listInstalledModulePresence(): List<InstalledModule> = withContext(dispatcherProvider.io) {
        presenceScanner.listInstalledModules().filter { it.kind.isOfferedInModuleManagement }
    }

    override suspend fun installedModuleDetails(kind: ModuleKind, abbreviation: String): InstalledModule? =
        withContext(dispatcherProvider.io) {
            // A blank abbreviation returns null straight away; otherwise only the trimmed form is
            // matched, and the match is case-sensitive.
            val normalizedAbbreviation = abbreviation.trim()
            if (normalizedAbbreviation.isEmpty()) {
                null
            } else if (kind == ModuleKind.BIBLE) {
                // The cheaper abbreviation check runs first, so a missing module returns null
                // without building the full Bible list. A hit still lists, sizes and caches
                // versification for every Bible module.
                if (normalizedAbbreviation in listBibleModuleAbbreviations()) {
                    listBibleModules().find { it.abbreviation == normalizedAbbreviation }
                } else {
                    null
                }
            } else {
                // The entry is taken from the full listing first. Only if no entry matches exactly
                // is a single entry built from catalog info and the size snapshot, and only when
                // listAbbreviationsOfKind reports the abbreviation.
                listModulesOfKind(kind).find { it.abbreviation == normalizedAbbreviation }
                    ?: listAbbreviationsOfKind(kind).contains(normalizedAbbreviation).let { present ->
                    if (present) {
                        val ci = catalogInfoFor(kind, normalizedAbbreviation)
                        val sizeBytes = sizeCalculator.snapshot().sizeBytes(kind, normalizedAbbreviation)
                        InstalledModule(
                            kind = kind,
                            abbreviation = normalizedAbbreviation,
                            language = ci.language,
                            description = ci.description,
                            sizeBytes = sizeBytes,
                            synthetic = false,
                            versificationId = ci.versificationId,
                            localizedDescriptions = ci.localizedDescriptions,
                        )
                    } else {
                        null
                    }
                }
            }
        }

    /**
     * For BIBLE the result includes composite abbreviations as well as physical packages.
     */
    override suspend fun listInstalledModuleAbbreviations(kind: ModuleKind): List<String> =
        if (kind == ModuleKind.BIBLE) {
            withContext(dispatcherProvider.io) {
                listBibleModuleAbbreviations()
            }
        } else {
            listAbbreviationsOfKind(kind)
        }

    /**
     * Returns "" when the info is missing, when the language is null, or when loading throws. With
     * a book number, the per-book language is used instead of the module-wide one.
     */
    override suspend fun bibleModuleLanguage(moduleAbbreviation: String, bookNumber: Int?): String =
        withContext(dispatcherProvider.io) {
            runCatching {
                bibleModuleRepository.loadInfo(moduleAbbreviation)?.let { info ->
                    if (bookNumber != null) {
                        info.languageForBook(bookNumber)
                    } else {
                        info.language
                    }.orEmpty()
                }.orEmpty()
            }.getOrDefault("")
        }

    override suspend fun bibleModuleContainsStrongNumbers(moduleAbbreviation: String): Boolean =
        withContext(dispatcherProvider.io) {
            runCatching {
                // A missing module, a null flag and a load failure all give false.
                bibleModuleRepository.loadInfo(moduleAbbreviation)?.containsStrongNumbers == true
            }.getOrDefault(false)
        }

    override suspend fun bibleModuleHyperlinkLanguages(moduleAbbreviation: String): List<String> =
        withContext(dispatcherProvider.io) {
            runCatching {
                // Reads the raw "hyperlink_languages" info value, which may be null, and leaves
                // parsing to CommonModuleInfo. Any failure yields an empty list.
                val raw = bibleModuleRepository.loadInfo(moduleAbbreviation)?.values?.get("hyperlink_languages")
                CommonModuleInfo.hyperlinkLanguagesFromInfoValue(raw)
            }.getOrDefault(emptyList())
        }

    /**
     * A cache hit, including a cached null, returns without touching the file system. Resolution
     * runs outside the lock, so two concurrent misses for the same abbreviation may both resolve,
     * and the later write is kept.
     */
    override suspend fun bibleModuleVersificationId(moduleAbbreviation: String): String? {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        versificationMutex.withLock {
            if (versificationIdsByAbbreviation.containsKey(normalizedAbbreviation)) {
                return versificationIdsByAbbreviation[normalizedAbbreviation]
            }
        }

        val resolved = withContext(dispatcherProvider.io) {
            resolveVersificationId(normalizedAbbreviation)
        }
        versificationMutex.withLock {
            versificationIdsByAbbreviation[normalizedAbbreviation] = resolved
            return resolved
        }
    }

    override suspend fun refreshBibleModuleVersificationId(moduleAbbreviation: String): String? {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        // Resolves without reading the cache, then overwrites the cached value.
        val resolved = withContext(dispatcherProvider.io) {
            resolveVersificationId(normalizedAbbreviation)
        }
        // The value is stored even when it is null, so later calls to bibleModuleVersificationId
        // return it without resolving again.
        versificationMutex.withLock {
            versificationIdsByAbbreviation[normalizedAbbreviation] = resolved
        }
        return resolved
    }

    /**
     * Reads the cache only and never resolves. Null means either that the abbreviation is not
     * cached or that it is cached as having no id.
     */
    override fun peekBibleModuleVersificationId(moduleAbbreviation: String): String? {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        return versificationIdsByAbbreviation[normalizedAbbreviation]
    }

    /**
     * Gives an all-or-nothing answer. For example, ["KJV ", " "] normalizes to {"KJV"}, which
     * gives {"KJV" to id} if KJV is cached and null otherwise. Input made only of blanks gives an
     * empty map.
     */
    override fun peekResolvedBibleModuleVersificationIds(moduleAbbreviations: Collection<String>): Map<String, String?>? {
        val normalized = moduleAbbreviations.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (normalized.isEmpty()) {
            return emptyMap()
        }
        if (normalized.any { !versificationIdsByAbbreviation.containsKey(it) }) {
            return null
        }
        return normalized.associateWith { versificationIdsByAbbreviation[it] }
    }

    override suspend fun resolveBibleModuleVersificationIds(moduleAbbreviations: Collection<String>): Map<String, String?> {
        // Abbreviations are trimmed, blanks are dropped and duplicates are collapsed by the set
        // before any resolution.
        val normalized = moduleAbbreviations.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // Each abbreviation is resolved one after another to fill the cache. The result is
        // collected from these calls rather than read back from the cache.
        return normalized.associateWith { bibleModuleVersificationId(it) }
    }

    /**
     * After the map is cleared, every abbreviation is resolved again on its next lookup.
     */
    override fun invalidateBibleModuleVersificationCache() {
        versificationIdsByAbbreviation.clear()
    }

    /**
     * For example, packages ["kjv", "RST"] and composites ["KJV", "Mix"] give ["kjv", "Mix",
     * "RST"]. "KJV" is dropped because "kjv" already exists as a package, and the list is sorted
     * case-insensitively.
     */
    private suspend fun listBibleModuleAbbreviations(): List<String> {
        val fromPackages = bibleModuleRepository.listModuleAbbreviations()
        val fromPackageKeys = fromPackages.map { it.lowercase() }.toSet()
        val fromComposites = compositeBibleModules.modules()
            .map { it.abbreviation.trim() }
            .filter { it.isNotEmpty() && it.lowercase() !in fromPackageKeys }
        return (fromPackages + fromComposites).sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    private suspend fun listBibleModules(): List<InstalledModule> = withContext(dispatcherProvider.io) {
        val sizeSnapshot = sizeCalculator.snapshot()
        // These lowercase keys decide whether a listed abbreviation is treated as a physical
        // package or as a composite.
        val physicalAbbreviations = bibleModuleRepository.listModuleAbbreviations().map { it.lowercase() }.toSet()
        val resolvedModules = listBibleModuleAbbreviations().map { abbreviation ->
            // A physical module package takes precedence over a composite with the same abbreviation.
            val composite = compositeBibleModules.find(abbreviation).takeIf {
                abbreviation.lowercase() !in physicalAbbreviations
            }
            // Info is attempted for composites too, and a failure leaves it null. Language and
            // description then fall back as shown below.
            val info = runCatching { bibleModuleRepository.loadInfo(abbreviation) }.getOrNull()
            // Composite entries never get a versification id or a size; physical entries get both.
            val versificationId = if (composite == null) resolveVersificationId(abbreviation, info) else null
            val sizeBytes = if (composite != null) null else sizeSnapshot.sizeBytes(ModuleKind.BIBLE, abbreviation)
            Triple(abbreviation, composite, versificationId) to Pair(info, sizeBytes)
        }
        // Every listed abbreviation is written to the cache, null ids included, so a listing also
        // refreshes the versification cache.
        versificationMutex.withLock {
            resolvedModules.forEach { (entry, _) ->
                versificationIdsByAbbreviation[entry.first] = entry.third
            }
        }
        resolvedModules.map { (entry, metaPair) ->
            val (abbreviation, composite, versificationId) = entry
            val (info, sizeBytes) = metaPair
            InstalledModule(
                kind = ModuleKind.BIBLE,
                abbreviation = abbreviation,
                language = info?.language.orEmpty(),
                description = info?.description.orEmpty().ifBlank { composite?.description.orEmpty() },
                sizeBytes = sizeBytes,
                synthetic = composite != null,
                versificationId = versificationId,
            )
        }
    }

    /**
     * A versification or numbering YAML file makes the abbreviation itself the id. Otherwise the
     * id comes from module info, and a load failure gives null.
     */
    internal suspend fun resolveVersificationId(
        moduleAbbreviation: String,
        info: BibleModuleInfo? = null,
    ): String? {
        if (hasVersificationFile(moduleAbbreviation)) {
            return moduleAbbreviation
        }
        return runCatching {
            (info ?: bibleModuleRepository.loadInfo(moduleAbbreviation))?.versificationId
        }.getOrNull()
    }

    private suspend fun hasVersificationFile(moduleAbbreviation: String): Boolean {
        // The versification file is checked before the numbering file; either one is enough.
        if (fileSystem.exists(ModuleStorageSchema.versificationYamlPath(moduleAbbreviation))) {
            return true
        }
        return fileSystem.exists(ModuleStorageSchema.numberingYamlPath(moduleAbbreviation))
    }

    private suspend fun listModulesOfKind(kind: ModuleKind): List<InstalledModule> =
        withContext(dispatcherProvider.io) {
            // A single snapshot serves every abbreviation of this kind.
            val sizeSnapshot = sizeCalculator.snapshot()
            listAbbreviationsOfKind(kind).map { abbreviation ->
                val info = catalogInfoFor(kind, abbreviation)
                InstalledModule(
                    kind = kind,
                    abbreviation = abbreviation,
                    language = info.language,
                    description = info.description,
                    sizeBytes = sizeSnapshot.sizeBytes(kind, abbreviation),
                    synthetic = false,
                    versificationId = info.versificationId,
                    localizedDescriptions = info.localizedDescriptions,
                )
            }
        }

    /**
     * Normalized file names that do not yield an abbreviation for the suffix are dropped. Names
     * differing only in case are collapsed, keeping the first one listed, and the result is sorted
     * by lowercase form.
     */
    internal suspend fun abbreviationsInDirectory(directory: String, moduleSuffix: String): List<String> {
        return fileSystem.listFiles(directory)
            .mapNotNull { file ->
                file.path.normalizedInstalledModuleFileName().moduleAbbreviation(moduleSuffix)
            }
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }
    }

    /**
     * Each default stands for "unknown", so a kind or module without readable info still produces
     * a complete InstalledModule.
     */
    internal data class CatalogInfo(
        val language: String = "",
        val description: String = "",
        val versificationId: String? = null,
        val localizedDescriptions: Map<String, String> = emptyMap(),
    )

    /**
     * An absent repository or a read failure gives CatalogInfo with empty fields. Commentary and
     * dictionary entries carry no localized descriptions, and the dictionary language comes from
     * effectiveArticlesLanguage. Any other kind gets the defaults.
     */
    internal suspend fun catalogInfoFor(kind: ModuleKind, abbreviation: String): CatalogInfo =
        when (kind) {
            ModuleKind.COMMENTARY -> {
                val info = runCatching { commentaryRepository?.readModuleInfo(abbreviation) }.getOrNull()
                CatalogInfo(
                    language = info?.language.orEmpty(),
                    description = info?.description.orEmpty(),
                    versificationId = info?.versificationId,
                )
            }
            ModuleKind.DICTIONARY -> {
                val info = runCatching { dictionaryRepository?.readModuleInfo(abbreviation) }.getOrNull()
                CatalogInfo(
                    language = info?.effectiveArticlesLanguage.orEmpty(),
                    description = info?.description.orEmpty(),
                    versificationId = info?.versificationId,
                )
            }
            ModuleKind.CROSS_REFERENCES -> {
                val info = runCatching { crossReferencesRepository?.readModuleInfo(abbreviation) }.getOrNull()
                CatalogInfo(
                    language = info?.language.orEmpty(),
                    description = info?.description.orEmpty(),
                    versificationId = info?.versificationId,
                    localizedDescriptions = info?.localizedDescriptions.orEmpty(),
                )
            }
            ModuleKind.SUBHEADINGS -> {
                val info = runCatching { subheadingsRepository?.readModuleInfo(abbreviation) }.getOrNull()
                CatalogInfo(
                    language = info?.language.orEmpty(),
                    description = info?.description.orEmpty(),
                    versificationId = info?.versificationId,
                    localizedDescriptions = info?.localizedDescriptions.orEmpty(),
                )
            }
            ModuleKind.READING_PLAN -> {
                val info = runCatching { readingPlanRepository?.readModuleInfo(abbreviation) }.getOrNull()
                CatalogInfo(
                    language = info?.language.orEmpty(),
                    description = info?.description.orEmpty(),
                    versificationId = info?.versificationId,
                    localizedDescriptions = info?.localizedDescriptions.orEmpty(),
                )
            }
            else -> CatalogInfo()
        }
}
